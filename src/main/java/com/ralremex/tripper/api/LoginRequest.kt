package com.ralremex.tripper.api

data class LoginRequest(
    val email: String,
    val password: String
)

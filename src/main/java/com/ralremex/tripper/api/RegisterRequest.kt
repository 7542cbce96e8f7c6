package com.ralremex.tripper.api

data class RegisterRequest(
    val full_name: String,
    val email: String,
    val password: String
)

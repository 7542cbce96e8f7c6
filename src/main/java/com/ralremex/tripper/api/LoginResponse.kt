package com.ralremex.tripper.api

/**
 * accessToken is stored as it comes; callers add the "Bearer " prefix.
 */
data class LoginResponse(
    val accessToken: String,
    val user: User
)

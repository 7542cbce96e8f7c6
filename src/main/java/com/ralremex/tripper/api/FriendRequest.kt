package com.ralremex.tripper.api

data class FriendRequest(
    val email: String
)

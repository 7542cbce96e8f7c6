package com.ralremex.tripper.api

data class Comment(
    val id: Int,
    val user_name: String,
    val content: String,
    val created_at: String
)

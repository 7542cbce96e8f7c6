package com.ralremex.tripper.api

data class CommentRequest(
    val content: String
)

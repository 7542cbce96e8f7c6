package com.ralremex.tripper.api

data class RenameRequest(
    val custom_name: String
)

package com.ralremex.tripper.api

data class PromoRequest(
    val code: String
)

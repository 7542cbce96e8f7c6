package com.ralremex.tripper.api

/**
 * The server's answer to a write. error is null on success; a saved trip also gets its id and
 * share_uuid.
 */
data class ApiResponse(
    val error: String? = null,
    val id: Int? = null,
    val share_uuid: String? = null
)

/*
 * Holds one user account, with a ban flag that defaults to false.
 */
package com.ralremex.tripper.api

data class User(
    val id: Int,
    val email: String,
    val full_name: String,
    val is_banned: Boolean = false
)

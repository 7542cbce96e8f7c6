/*
 * Pairs a user with social settings, which may be null.
 */
package com.ralremex.tripper.api

data class UserProfile(
    val user: User,
    val settings: SocialSettings?
)

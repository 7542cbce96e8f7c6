package com.ralremex.tripper.api

/**
 * enabled switches the social features (and the Social tab) on or off.
 */
data class SocialSettings(
    val enabled: Boolean
)

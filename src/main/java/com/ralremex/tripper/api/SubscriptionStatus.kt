package com.ralremex.tripper.api

/**
 * plan_type names the plan, such as "FREE" or "TRIPEC+"; is_pro is what unlocks Tripec+ features.
 */
data class SubscriptionStatus(
    val is_pro: Boolean,
    val plan_type: String?
)

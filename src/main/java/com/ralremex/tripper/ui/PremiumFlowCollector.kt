/*
 * Forwards one premium flag downstream for each subscription status received.
 */
package com.ralremex.tripper.ui

import com.ralremex.tripper.api.SubscriptionStatus
import kotlinx.coroutines.flow.FlowCollector

class PremiumFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<SubscriptionStatus?> {
    override suspend fun emit(value: SubscriptionStatus?) {
        // True only for an exact, case-sensitive plan_type of TRIPEC+ or PRO; a null status or
        // plan gives false.
        collector.emit(value?.plan_type == "TRIPEC+" || value?.plan_type == "PRO")
    }
}

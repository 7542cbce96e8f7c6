/*
 * Turns nullable subscription statuses into premium flags; each collect subscribes to upstream
 * anew and maps every status through PremiumFlowCollector.
 */
package com.ralremex.tripper.ui

import com.ralremex.tripper.api.SubscriptionStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PremiumFlow(private val upstream: Flow<SubscriptionStatus?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(PremiumFlowCollector(collector))
    }
}

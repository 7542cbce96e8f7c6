package com.ralremex.tripper

// Callback that intentionally does nothing.
internal object MainActivity_TripecApp_1 : Function0<Unit> {
    /**
     * Invoking it has no effect; one shared instance serves every caller.
     */
    override fun invoke() {
    }
}

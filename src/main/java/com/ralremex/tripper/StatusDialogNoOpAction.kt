package com.ralremex.tripper

// Callback that intentionally does nothing.
internal object StatusDialogNoOpAction : Function0<Unit> {
    /**
     * Invoking it has no effect; one shared instance serves every caller.
     */
    override fun invoke() {
    }
}

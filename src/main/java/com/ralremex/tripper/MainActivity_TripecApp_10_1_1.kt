package com.ralremex.tripper

import androidx.navigation.PopUpToBuilder

internal object MainActivity_TripecApp_10_1_1 : Function1<PopUpToBuilder, Unit> {
    override fun invoke(`$this$popUpTo`: PopUpToBuilder) {
        // Inclusive, so the popUpTo target itself is removed too.
        `$this$popUpTo`.inclusive = true
    }
}

package com.ralremex.tripper

import androidx.navigation.PopUpToBuilder

internal object LoginRedirectPopUpTo : Function1<PopUpToBuilder, Unit> {
    override fun invoke(popUpTo: PopUpToBuilder) {
        // Inclusive, so the popUpTo target itself is removed too.
        popUpTo.inclusive = true
    }
}

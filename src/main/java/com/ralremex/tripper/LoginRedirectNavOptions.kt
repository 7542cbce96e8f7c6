package com.ralremex.tripper

import androidx.navigation.NavOptionsBuilder

internal object LoginRedirectNavOptions : Function1<NavOptionsBuilder, Unit> {
    override fun invoke(navOptions: NavOptionsBuilder) {
        // Pops up to the destination with id 0, including it, before opening login.
        navOptions.popUpTo(0, LoginRedirectPopUpTo)
    }
}

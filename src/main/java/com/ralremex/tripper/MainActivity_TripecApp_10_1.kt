package com.ralremex.tripper

import androidx.navigation.NavOptionsBuilder

internal object MainActivity_TripecApp_10_1 : Function1<NavOptionsBuilder, Unit> {
    override fun invoke(`$this$navigate`: NavOptionsBuilder) {
        // Pops up to the destination with id 0, including it, before opening login.
        `$this$navigate`.popUpTo(0, MainActivity_TripecApp_10_1_1)
    }
}

package com.ralremex.tripper

import androidx.navigation.NavOptionsBuilder

internal object MainActivity_TripecApp_11_4_1_1 : Function1<NavOptionsBuilder, Unit> {
  override fun invoke(`$this$navigate`: NavOptionsBuilder) {
    // Clears the whole back stack up to and including the root graph (id 0), so back from main
    // leaves the app instead of returning to register or the screens before it.
    `$this$navigate`.popUpTo(0, MainActivity_TripecApp_11_4_1_1_1)
  }
}

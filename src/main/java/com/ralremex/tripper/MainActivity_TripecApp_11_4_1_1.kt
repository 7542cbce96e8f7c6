package com.ralremex.tripper

import androidx.navigation.NavOptionsBuilder

internal object MainActivity_TripecApp_11_4_1_1 : Function1<NavOptionsBuilder, Unit> {
  override fun invoke(`$this$navigate`: NavOptionsBuilder) {
    // Clears up to and including register, so back from main skips register.
    `$this$navigate`.popUpTo("register", MainActivity_TripecApp_11_4_1_1_1)
  }
}

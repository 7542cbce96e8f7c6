package com.ralremex.tripper

import androidx.navigation.NavOptionsBuilder

internal object MainActivity_TripecApp_11_3_1_1 : Function1<NavOptionsBuilder, Unit> {
  override fun invoke(`$this$navigate`: NavOptionsBuilder) {
    // Clears up to and including login, so back from main skips login.
    `$this$navigate`.popUpTo("login", MainActivity_TripecApp_11_3_1_1_1)
  }
}

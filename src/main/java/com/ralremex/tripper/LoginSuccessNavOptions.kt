package com.ralremex.tripper

import androidx.navigation.NavOptionsBuilder

internal object LoginSuccessNavOptions : Function1<NavOptionsBuilder, Unit> {
  override fun invoke(navOptions: NavOptionsBuilder) {
    // Clears the whole back stack up to and including the root graph (id 0), so back from main
    // leaves the app instead of returning to login or the screens before it.
    navOptions.popUpTo(0, LoginSuccessPopUpTo)
  }
}

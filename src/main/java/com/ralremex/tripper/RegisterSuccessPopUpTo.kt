package com.ralremex.tripper

import androidx.navigation.PopUpToBuilder

internal object RegisterSuccessPopUpTo : Function1<PopUpToBuilder, Unit> {
  override fun invoke(popUpTo: PopUpToBuilder) {
    // Inclusive, so the graph's own entry goes too and main is left alone on the stack.
    popUpTo.inclusive = true
  }
}

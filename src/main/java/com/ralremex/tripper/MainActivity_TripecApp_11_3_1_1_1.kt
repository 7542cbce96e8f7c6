package com.ralremex.tripper

import androidx.navigation.PopUpToBuilder

internal object MainActivity_TripecApp_11_3_1_1_1 : Function1<PopUpToBuilder, Unit> {
  override fun invoke(`$this$popUpTo`: PopUpToBuilder) {
    // Inclusive, so the graph's own entry goes too and main is left alone on the stack.
    `$this$popUpTo`.inclusive = true
  }
}

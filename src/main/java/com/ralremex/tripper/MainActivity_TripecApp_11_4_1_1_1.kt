package com.ralremex.tripper

import androidx.navigation.PopUpToBuilder

internal object MainActivity_TripecApp_11_4_1_1_1 : Function1<PopUpToBuilder, Unit> {
  override fun invoke(`$this$popUpTo`: PopUpToBuilder) {
    // Inclusive, so the register entry itself is removed as well.
    `$this$popUpTo`.inclusive = true
  }
}

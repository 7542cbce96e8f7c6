package com.ralremex.tripper

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralremex.tripper.ui.SplashScreen

/**
 * Renders the splash destination. A new callback is built on each composition from the stored
 * controller.
 */
internal class MainActivity_TripecApp_11_1 : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  private val navController: NavHostController

  constructor(navController: NavHostController) {
    this.navController = navController
  }

  override fun invoke(
    `$this$composable`: AnimatedContentScope,
    it: NavBackStackEntry,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    sourceInformation(`$composer`, "C174@6625L67:MainActivity.kt#wumgru")
    // Trace start and end run only while tracing is active, and must stay paired.
    if (isTraceInProgress()) {
      traceEventStart(-1659884511, `$changed`, -1, "com.ralremex.tripper.MainActivity.TripecApp.<anonymous>.<anonymous> (MainActivity.kt:174)")
    }
    // Change flags are 0, so SplashScreen decides its own skipping. When its animation ends,
    // onboarding is pushed on top.
    SplashScreen(onAnimationEnd = MainActivity_TripecApp_11_1_1(navController), `$composer`, 0)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}

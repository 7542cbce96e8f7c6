package com.ralremex.tripper

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralremex.tripper.ui.OnboardingScreen

/**
 * Renders the onboarding destination. It holds only the controller needed for its finish callback.
 */
internal class MainActivity_TripecApp_11_2 : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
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
    sourceInformation(`$composer`, "C175@6734L66:MainActivity.kt#wumgru")
    // Trace start and end run only while tracing is active, and must stay paired.
    if (isTraceInProgress()) {
      traceEventStart(-677211816, `$changed`, -1, "com.ralremex.tripper.MainActivity.TripecApp.<anonymous>.<anonymous> (MainActivity.kt:175)")
    }
    // Change flags are 0, so OnboardingScreen decides its own skipping. Finishing pushes login
    // above onboarding.
    OnboardingScreen(onFinish = MainActivity_TripecApp_11_2_1(navController), `$composer`, 0)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}

package com.ralremex.tripper

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralremex.tripper.ui.LoginScreen
import com.ralremex.tripper.ui.TripecViewModel

/**
 * Renders the login destination. The view model and controller are stored so fresh callbacks are
 * built on each composition.
 */
internal class MainActivity_TripecApp_11_3 : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  private val viewModel: TripecViewModel

  private val navController: NavHostController

  constructor(viewModel: TripecViewModel, navController: NavHostController) {
    this.viewModel = viewModel
    this.navController = navController
  }

  override fun invoke(
    `$this$composable`: AnimatedContentScope,
    it: NavBackStackEntry,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    sourceInformation(`$composer`, "C177@6854L272:MainActivity.kt#wumgru")
    // Trace start and end run only while tracing is active, and must stay paired.
    if (isTraceInProgress()) {
      traceEventStart(-504797735, `$changed`, -1, "com.ralremex.tripper.MainActivity.TripecApp.<anonymous>.<anonymous> (MainActivity.kt:177)")
    }
    // Both callbacks share one controller. Success pops login and opens main, while the register
    // link pushes register above login.
    LoginScreen(onLoginSuccess = MainActivity_TripecApp_11_3_1(navController), onNavigateToRegister = MainActivity_TripecApp_11_3_2(navController), viewModel = viewModel, `$composer`, 512, 0)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}

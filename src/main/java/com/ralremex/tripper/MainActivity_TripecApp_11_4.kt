package com.ralremex.tripper

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralremex.tripper.ui.RegisterScreen
import com.ralremex.tripper.ui.TripecViewModel

/**
 * Renders the register destination. The view model and controller are stored so fresh callbacks
 * are built on each composition.
 */
internal class MainActivity_TripecApp_11_4 : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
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
    sourceInformation(`$composer`, "C184@7196L275:MainActivity.kt#wumgru")
    // Trace start and end run only while tracing is active, and must stay paired.
    if (isTraceInProgress()) {
      traceEventStart(-332383654, `$changed`, -1, "com.ralremex.tripper.MainActivity.TripecApp.<anonymous>.<anonymous> (MainActivity.kt:184)")
    }
    // Both callbacks share one controller. Success pops register and opens main, while the login
    // link pushes login above register.
    RegisterScreen(onRegisterSuccess = MainActivity_TripecApp_11_4_1(navController), onNavigateToLogin = MainActivity_TripecApp_11_4_2(navController), viewModel = viewModel, `$composer`, 512, 0)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}

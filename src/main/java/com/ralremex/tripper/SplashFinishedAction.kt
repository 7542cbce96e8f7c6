/*
 * Callback that opens the onboarding route through the navigation controller passed to its
 * constructor.
 */
package com.ralremex.tripper

import androidx.navigation.NavHostController

internal class SplashFinishedAction : Function0<Unit> {
  private val navController: NavHostController

  constructor(navController: NavHostController) {
    this.navController = navController
  }

  override fun invoke() {
    // No pop options are given, so back from onboarding returns to the screen beneath it.
    navController.navigate("onboarding")
  }
}

/*
 * Callback that opens the login route through the navigation controller passed to its constructor.
 */
package com.ralremex.tripper

import androidx.navigation.NavHostController

internal class OnboardingFinishedAction : Function0<Unit> {
  private val navController: NavHostController

  constructor(navController: NavHostController) {
    this.navController = navController
  }

  override fun invoke() {
    // Nothing is popped, unlike the success actions, so back from login returns to the previous
    // screen.
    navController.navigate("login")
  }
}

/*
 * Callback that pushes the login route through the navigation controller it was given.
 */
package com.ralremex.tripper

import androidx.navigation.NavHostController

internal class RegisterToLoginAction : Function0<Unit> {
  private val navController: NavHostController

  constructor(navController: NavHostController) {
    this.navController = navController
  }

  override fun invoke() {
    // Nothing is popped, so each call adds another login entry to the back stack.
    navController.navigate("login")
  }
}

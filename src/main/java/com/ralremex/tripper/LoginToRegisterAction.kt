/*
 * Callback that opens the register route through the navigation controller passed to its
 * constructor.
 */
package com.ralremex.tripper

import androidx.navigation.NavHostController

internal class LoginToRegisterAction : Function0<Unit> {
  private val navController: NavHostController

  constructor(navController: NavHostController) {
    this.navController = navController
  }

  override fun invoke() {
    // No nav options are given, so the previous screen stays beneath register on the back stack.
    navController.navigate("register")
  }
}

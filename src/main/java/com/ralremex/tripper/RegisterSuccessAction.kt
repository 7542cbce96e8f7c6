package com.ralremex.tripper

import androidx.navigation.NavHostController

internal class RegisterSuccessAction : Function0<Unit> {
  private val navController: NavHostController

  constructor(navController: NavHostController) {
    this.navController = navController
  }

  override fun invoke() {
    // On successful registration, main replaces the whole back stack.
    navController.navigate("main", RegisterSuccessNavOptions)
  }
}

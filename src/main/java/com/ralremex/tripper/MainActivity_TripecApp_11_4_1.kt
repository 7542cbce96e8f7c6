package com.ralremex.tripper

import androidx.navigation.NavHostController

internal class MainActivity_TripecApp_11_4_1 : Function0<Unit> {
  private val navController: NavHostController

  constructor(navController: NavHostController) {
    this.navController = navController
  }

  override fun invoke() {
    // On successful registration, main replaces the whole back stack.
    navController.navigate("main", MainActivity_TripecApp_11_4_1_1)
  }
}

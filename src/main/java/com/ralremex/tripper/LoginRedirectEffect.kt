package com.ralremex.tripper

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

// Without a stored auth token, sends the user to the login screen and clears the back stack.
internal class LoginRedirectEffect {
  private val navController: NavHostController

  private val token: State<String?>

  constructor(navController: NavHostController, token: State<String?>) {
    this.navController = navController
    this.token = token
  }

  /**
   * Checks the current token once per call, with no waiting or retry.
   */
  suspend operator fun invoke(scope: CoroutineScope) {
    // Only a null token redirects; any non-null value leaves navigation unchanged.
    if (token.value == null) {
      navController.navigate("login", LoginRedirectNavOptions)
    }
  }
}

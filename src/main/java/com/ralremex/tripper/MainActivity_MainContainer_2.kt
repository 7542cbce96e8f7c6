package com.ralremex.tripper

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import com.ralremex.tripper.ui.TripecViewModel

/**
 * Content of the main container: hosts the inner navigation graph, starting at "home",
 * inside the padding handed in by the surrounding layout.
 */
internal class MainActivity_MainContainer_2 : Function3<PaddingValues, Composer, Int, Unit> {
  /**
   * The inner graph gets its own controller. The root controller is passed through separately, so
   * destinations inside it can still reach outer routes.
   */
  private val innerNavController: NavHostController

  private val viewModel: TripecViewModel

  private val activity: MainActivity

  private val rootNavController: NavController

  constructor(
    innerNavController: NavHostController,
    viewModel: TripecViewModel,
    activity: MainActivity,
    rootNavController: NavController,
  ) {
    this.innerNavController = innerNavController
    this.viewModel = viewModel
    this.activity = activity
    this.rootNavController = rootNavController
  }

  override fun invoke(
    padding: PaddingValues,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    sourceInformation(`$composer`, "C260@10530L2439:MainActivity.kt#wumgru")
    var dirty = `$changed`
    // When the caller leaves the padding's change state unknown (bits 1–3 all zero), the composer
    // is asked. 4 marks the padding as changed and 2 marks it as the same.
    if ((`$changed` and 0xe) == 0) {
      dirty = dirty or (if (`$composer`.changed(padding)) 4 else 2)
    }
    // Skip recomposition when the padding is unchanged
    if ((dirty and 0x5b) == 18 && `$composer`.skipping) {
      `$composer`.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(1739392371, dirty, -1, "com.ralremex.tripper.MainActivity.MainContainer.<anonymous> (MainActivity.kt:260)")
      }
      // The inner graph always starts at "home" and applies the padding itself. The null slots,
      // with the 504 mask, leave the other NavHost options at their defaults.
      NavHost(
        innerNavController,
        "home",
        Modifier.padding(padding),
        null, null, null, null, null, null,
        MainActivity_MainContainer_2_1(viewModel, activity, rootNavController, innerNavController),
        `$composer`, 56, 504
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}

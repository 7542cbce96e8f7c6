package com.ralremex.tripper

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.ralremex.tripper.ui.HistoryScreen
import com.ralremex.tripper.ui.ProfileScreen
import com.ralremex.tripper.ui.PromoCodeScreen
import com.ralremex.tripper.ui.SocialFeedScreen
import com.ralremex.tripper.ui.StatisticsScreen
import com.ralremex.tripper.ui.SubscriptionScreen
import com.ralremex.tripper.ui.TripecViewModel

/**
 * As a (NavGraphBuilder) -> Unit, an instance can be passed wherever a graph-builder lambda is
 * expected. Only logout and the trip detail use the root controller.
 */
internal class MainNavGraph(
    private val viewModel: TripecViewModel,
    private val activity: MainActivity,
    private val rootNavController: NavController,
    private val innerNavController: NavHostController
) : (NavGraphBuilder) -> Unit {

    /**
     * Route strings must match those passed to navigate; an unknown route throws at runtime.
     */
    override fun invoke(navGraphBuilder: NavGraphBuilder) = with(navGraphBuilder) {
        composable("home") {
            HomeContent(viewModel, activity, rootNavController, innerNavController)
        }

        // A trip click opens the detail on the root controller rather than in the inner stack
        // as stats and promo are.
        composable("trips") {
            HistoryScreen(onTripClick = rootNavigation(rootNavController), viewModel)
        }

        composable("social") {
            SocialFeedScreen(viewModel)
        }

        composable("pro") {
            SubscriptionScreen(
                onPromoClick = { innerNavController.navigate("promo") },
                onStatsClick = { innerNavController.navigate("stats") },
                viewModel = viewModel
            )
        }

        composable("stats") {
            StatisticsScreen(onBackClick = { innerNavController.popBackStack() }, viewModel = viewModel)
        }

        composable("account") {
            ProfileScreen(
                onLogoutClick = {
                    viewModel.logout()
                    // Drop the whole "main" destination so back does not return into the signed-in area.
                    rootNavController.navigate("login") { popUpTo("main") { inclusive = true } }
                },
                onSubscriptionClick = { innerNavController.navigate("pro") },
                viewModel = viewModel
            )
        }

        // Only the "pro" screen opens this, so popping the inner stack returns there; the same
        // holds for "stats".
        composable("promo") {
            PromoCodeScreen(onBackClick = { innerNavController.popBackStack() }, viewModel = viewModel)
        }
    }
}

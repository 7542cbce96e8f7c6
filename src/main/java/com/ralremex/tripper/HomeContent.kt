package com.ralremex.tripper

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import com.ralremex.tripper.ui.HomeScreen
import com.ralremex.tripper.ui.TripecViewModel

/**
 * The "home" tab. Starting a trip starts TrackingService once and opens the tracking screen on the
 * root controller, so it replaces the whole container, bottom bar included.
 */
@Composable
internal fun HomeContent(
    viewModel: TripecViewModel,
    activity: MainActivity,
    rootNavController: NavController,
    innerNavController: NavHostController
) {
    HomeScreen(
        onStartTrip = {
            if (!viewModel.isTracking.value) {
                activity.startTrackingService()
                viewModel.setTrackingStatus(true)
            }
            rootNavController.navigate("tracking") { launchSingleTop = true }
        },
        onNavigateToProfile = { innerNavController.navigate("account") },
        onNavigateToHistory = { innerNavController.navigate("trips") },
        onNavigateToDetail = rootNavigation(rootNavController),
        viewModel = viewModel
    )
}

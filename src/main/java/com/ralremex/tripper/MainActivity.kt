/*
 * Hosts the app's Compose UI: onCreate sets the osmdroid user agent and renders TripecApp inside
 * TripecTheme. TripecApp collects the view model's token, tracking, status, termination and
 * announcement flows as state, shows dialogs from them, and drives a root navigation graph whose
 * start route is picked once. Later token and tracking changes move that graph with navigate calls
 * instead of rebuilding it. The "main" route nests MainContainer, which owns a second
 * NavController for the bottom bar tabs. The tracking screen reaches TrackingService only through
 * intents that carry its start, stop or discard action.
 */
package com.ralremex.tripper

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.ralremex.tripper.api.Announcement
import com.ralremex.tripper.api.SocialSettings
import com.ralremex.tripper.service.TrackingService
import com.ralremex.tripper.ui.LoginScreen
import com.ralremex.tripper.ui.OnboardingScreen
import com.ralremex.tripper.ui.RegisterScreen
import com.ralremex.tripper.ui.SplashScreen
import com.ralremex.tripper.ui.TrackingScreen
import com.ralremex.tripper.ui.TripDetailScreen
import com.ralremex.tripper.ui.TripecViewModel
import com.ralremex.tripper.ui.theme.TripecTheme
import org.osmdroid.config.Configuration

// Routes that need a token; losing the session on one of them leads back to login.
private val signedInRoutes = setOf("main", "tracking", "trip/{id}")

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Set before setContent, so any map composed later already requests tiles with the package
        // name as its user agent.
        Configuration.getInstance().userAgentValue = packageName

        setContent {
            TripecTheme {
                TripecApp()
            }
        }
    }

    // Asks for fine and coarse location, plus notifications on Android 13 and later, in one system
    // request. Background location follows as a separate request only if every entry comes back
    // granted. For example, if the user allows only coarse location, allGranted is false and
    // background location is never requested from here.
    @Composable
    fun LocationPermissionHandler() {
        val foregroundPermissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            foregroundPermissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        val foregroundLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            val allGranted = permissions.entries.all { it.value }
            // Background location can only be asked for once foreground access is granted
            if (allGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                requestBackgroundLocation()
            }
        }

        // Keyed on Unit, so the request fires each time this composable enters composition, which
        // happens whenever the "main" destination is composed.
        LaunchedEffect(Unit) {
            foregroundLauncher.launch(foregroundPermissions.toTypedArray())
        }
    }

    // Checks the version and the current grant again, so a call made after background access is
    // already held does nothing. Because it uses Activity.requestPermissions rather than a Compose
    // launcher, its result goes to the activity's permission callback, not to the launcher above.
    private fun requestBackgroundLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 101
            )
        }
    }

    // One view model instance is shared by every root destination and by MainContainer, so their
    // state stays in sync across screens.
    @Composable
    fun TripecApp(viewModel: TripecViewModel = viewModel()) {
        val navController = rememberNavController()
        val token by viewModel.token.collectAsState()
        val isTracking by viewModel.isTracking.collectAsState()
        val statusMessage by viewModel.statusMessage.collectAsState()
        val isAppTerminated by viewModel.isAppTerminated.collectAsState()
        val announcement by viewModel.announcement.collectAsState()
        val context = LocalContext.current

        // statusMessage is a delegated property and cannot be smart cast, which is why its text
        // still goes through orEmpty. The dialog stays up for as long as the view model keeps the
        // message non-null.
        if (statusMessage != null) {
            AlertDialog(
                onDismissRequest = StatusDialogNoOpAction,
                confirmButton = {
                    TextButton(onClick = StatusDialogNoOpAction) { Text("OK") }
                },
                title = { Text("Status") },
                text = { Text(statusMessage.orEmpty()) }
            )
        }

        // Tapping outside or pressing OK both call dismissAnnouncement. The ?. calls are needed
        // because the delegated value cannot be smart cast.
        if (announcement != null) {
            AlertDialog(
                onDismissRequest = { viewModel.dismissAnnouncement() },
                confirmButton = {
                    TextButton(onClick = { viewModel.dismissAnnouncement() }) { Text("OK") }
                },
                title = { Text(announcement?.title.orEmpty()) },
                text = { Text(announcement?.message.orEmpty()) }
            )
        }

        // Restarts whenever the flag changes. On true it shows a toast and finishes the hosting
        // activity, if the context is a ComponentActivity.
        LaunchedEffect(isAppTerminated) {
            if (isAppTerminated) {
                Toast.makeText(context, "App terminated", Toast.LENGTH_SHORT).show()
                (context as? ComponentActivity)?.finish()
            }
        }

        // onDispose runs only when TripecApp leaves composition. The flag is set only if the
        // activity is finishing, so a recreation such as a rotation, where isFinishing is false,
        // does not mark the app as terminated.
        DisposableEffect(Unit) {
            onDispose {
                if ((context as? ComponentActivity)?.isFinishing == true) {
                    viewModel.setAppTerminated(true)
                }
            }
        }

        // Chosen once: "splash" without a token, "main" with one. Later token changes navigate
        // instead, so the graph and its back stack are not rebuilt on login or logout.
        val startDestination = remember {
            if (token == null) "splash" else "main"
        }

        // Keyed only on isTracking, so a token that arrives while tracking is already true does
        // not rerun this. The route check and launchSingleTop keep the tracking screen from being
        // pushed twice.
        LaunchedEffect(isTracking) {
            if (isTracking && token != null && navController.currentBackStackEntry?.destination?.route != "tracking") {
                navController.navigate("tracking") { launchSingleTop = true }
            }
        }

        // This runs on logout and whenever the token is null, but only leaves screens that need a
        // token, so the first-start chain (splash, onboarding, login, register) is kept.
        // popUpTo(0) with inclusive clears the whole back stack, so Back cannot return to them.
        LaunchedEffect(token) {
            // The current route is the destination's pattern, so a detail screen opened as
            // "trip/5" reports "trip/{id}" and matches the set.
            if (token == null && navController.currentBackStackEntry?.destination?.route in signedInRoutes) {
                navController.navigate("login") {
                    popUpTo(0) { inclusive = true }
                    launchSingleTop = true
                }
            }
        }

        NavHost(
            navController = navController,
            startDestination = startDestination
        ) {
            // When the splash animation ends, onboarding is pushed on top.
            composable("splash") {
                SplashScreen(onFinished = SplashFinishedAction(navController))
            }
            // Finishing pushes login above onboarding.
            composable("onboarding") {
                OnboardingScreen(onFinish = OnboardingFinishedAction(navController))
            }
            // Success clears the back stack and opens main, while the register link pushes
            // register above login.
            composable("login") {
                LoginScreen(
                    onLoginSuccess = LoginSuccessAction(navController),
                    onNavigateToRegister = LoginToRegisterAction(navController),
                    viewModel = viewModel
                )
            }
            // Success clears the back stack and opens main, while the login link pushes login
            // above register.
            composable("register") {
                RegisterScreen(
                    onRegisterSuccess = RegisterSuccessAction(navController),
                    onNavigateToLogin = RegisterToLoginAction(navController),
                    viewModel = viewModel
                )
            }
            // Composing the permission handler here means the location prompts appear on the first
            // arrival at the signed-in screen, not during splash or login.
            composable("main") {
                LocationPermissionHandler()
                MainContainer(
                    rootNavController = navController,
                    viewModel = viewModel
                )
            }
            // Finishing and discarding both reset the trip stats. They differ only in the action
            // sent to TrackingService; the screen leaves once the service reports the trip ended.
            composable("tracking") {
                // onFinished resets the stats before popping, so the screen underneath never sees
                // the finished trip's numbers.
                TrackingScreen(
                    onFinished = {
                        viewModel.resetTripStats()
                        navController.popBackStack()
                    },
                    onStopService = { stopTrackingService() },
                    onDiscardService = { discardTrackingService() },
                    viewModel = viewModel
                )
            }
            composable("trip/{id}") { entry ->
                TripDetailScreen(
                    tripId = entry.arguments?.getString("id")?.toIntOrNull() ?: 0,
                    onBack = { navController.popBackStack() },
                    viewModel = viewModel
                )
            }
        }
    }

    // Uses its own NavController, separate from the root one, and passes both to MainNavGraph so
    // tab screens can still reach root routes. In the NavHost builder call, this is the
    // MainActivity, because the Scaffold content lambda has no receiver.
    @Composable
    fun MainContainer(
        rootNavController: NavController,
        viewModel: TripecViewModel
    ) {
        val navController = rememberNavController()
        val socialSettings by viewModel.socialSettings.collectAsState()

        Scaffold(
            bottomBar = {
                val backStackEntry by navController.currentBackStackEntryAsState()
                NavigationBar {
                    // launchSingleTop stops a repeated tap on the same tab from stacking copies.
                    // There is no popUpTo, so switching tabs pushes onto the inner back stack:
                    // after home, trips, account, Back returns to trips.
                    NavigationBarItem(
                        selected = backStackEntry?.destination?.route == "home",
                        onClick = { navController.navigate("home") { launchSingleTop = true } },
                        icon = { Icon(Icons.Default.Refresh, contentDescription = "Record") },
                        label = { Text("Record") }
                    )
                    NavigationBarItem(
                        selected = backStackEntry?.destination?.route == "trips",
                        onClick = { navController.navigate("trips") { launchSingleTop = true } },
                        icon = { Icon(Icons.Default.Home, contentDescription = "Trips") },
                        label = { Text("Trips") }
                    )
                    // A null socialSettings hides the Social tab just as enabled = false does,
                    // because only an explicit true shows it.
                    if (socialSettings?.enabled == true) {
                        NavigationBarItem(
                            selected = backStackEntry?.destination?.route == "social",
                            onClick = { navController.navigate("social") { launchSingleTop = true } },
                            icon = { Icon(Icons.Default.Person, contentDescription = "Social") },
                            label = { Text("Social") }
                        )
                    }
                    NavigationBarItem(
                        selected = backStackEntry?.destination?.route == "account",
                        onClick = { navController.navigate("account") { launchSingleTop = true } },
                        icon = { Icon(Icons.Default.Settings, contentDescription = "Settings") },
                        label = { Text("Settings") }
                    )
                }
            }
        ) { innerPadding ->
            // The inner graph always starts at "home" and applies the padding itself.
            NavHost(
                navController = navController,
                startDestination = "home",
                modifier = Modifier.padding(innerPadding),
                builder = MainNavGraph(viewModel, this, rootNavController, navController)
            )
        }
    }

    // This and the two helpers below differ only in the intent action. Each hands it to
    // TrackingService through startService, which leaves the service to branch on the action.
    internal fun startTrackingService() {
        val intent = Intent(this, TrackingService::class.java).apply {
            action = TrackingService.ACTION_START
        }
        startService(intent)
    }

    // Used by the tracking screen's finish path. The screen itself leaves only when the view model
    // reports the trip ended.
    private fun stopTrackingService() {
        val intent = Intent(this, TrackingService::class.java).apply {
            action = TrackingService.ACTION_STOP
        }
        startService(intent)
    }

    // Sends the discard action instead of stop. Otherwise the screen and navigation handling is
    // the same as for finishing a trip.
    private fun discardTrackingService() {
        val intent = Intent(this, TrackingService::class.java).apply {
            action = TrackingService.ACTION_DISCARD
        }
        startService(intent)
    }
}

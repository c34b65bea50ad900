/*
 * Chooses between the onboarding flow and the main app from a stored flag, then routes between the
 * two tab screens and the secondary pages by the current back-stack route string. That same route
 * decides the top-bar title, whether a back arrow shows and whether the bottom bar appears. The
 * discover and editor screens start a tour by setting a shared session state, which the player
 * overlay reads and clears on close.
 */
package ev.mana.lumetour.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AddLocationAlt
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import ev.mana.lumetour.android.data.TourSession
import ev.mana.lumetour.android.di.AppContainer
import ev.mana.lumetour.android.location.LocationProvider
import ev.mana.lumetour.android.ui.create.CreateScreen
import ev.mana.lumetour.android.ui.create.EditorScreen
import ev.mana.lumetour.android.ui.watch.TourPlayerScreen
import ev.mana.ui.ManaNavHost
import kotlinx.coroutines.launch

/**
 * Root composable: shows the onboarding until it has been seen, then the top bar, the tab
 * navigation and the screens in a [ManaNavHost]. The tour player and the password-reset sheet
 * are drawn above the scaffold.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LumeTourRoot(container: AppContainer, resetToken: String?) {
    // The initial value of true keeps the onboarding from showing while the stored flag is still
    // loading; it appears only once the flow emits false.
    val seen by container.onboarding.seen.collectAsState(true)
    if (!seen) {
        val scope = rememberCoroutineScope()
        LumeTourOnboarding {
            // Once markSeen completes and the flow emits true, recomposition skips this branch and
            // builds the main UI.
            scope.launch { container.onboarding.markSeen() }
        }
        // The early return means no nav controller or location provider is created while
        // onboarding is visible.
        return
    }

    val context = LocalContext.current
    // The remembered provider is shared by the discover, editor and player screens, so all three
    // use one instance across recompositions.
    val location = remember { LocationProvider(context) }
    val nav = rememberNavController()
    // While this is non-null, the player is drawn over the scaffold; the discover and editor
    // screens set it, and the player's close callback resets it to null.
    var playerSession by remember { mutableStateOf<TourSession?>(null) }
    // The reset sheet is shown once when the app was opened with a reset token.
    var showReset by remember { mutableStateOf(resetToken != null) }

    // The route is null until the graph has a destination, and the title shows the raw route
    // string, for example "account".
    val route = nav.currentBackStackEntryAsState().value?.destination?.route
    // Only the two tab routes show the bottom bar; every other route gets the back arrow instead.
    val onTab = route == "discover" || route == "create"

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(route ?: "") },
                navigationIcon = {
                    if (route != null && route != "discover" && route != "create") {
                        IconButton(onClick = { nav.popBackStack() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    }
                },
                actions = {
                    IconButton(onClick = { nav.navigate("account") }) {
                        Icon(Icons.Outlined.AccountCircle, contentDescription = null)
                    }
                },
            )
        },
        bottomBar = {
            if (onTab) {
                NavigationBar {
                    NavigationBarItem(
                        selected = route == "discover",
                        onClick = { nav.navigate("discover") { launchSingleTop = true } },
                        icon = { Icon(Icons.Outlined.Explore, contentDescription = null) },
                    )
                    NavigationBarItem(
                        selected = route == "create",
                        onClick = { nav.navigate("create") { launchSingleTop = true } },
                        icon = { Icon(Icons.Outlined.AddLocationAlt, contentDescription = null) },
                    )
                }
            }
        },
    ) { padding ->
        ManaNavHost(nav, "discover", Modifier.padding(padding)) {
            composable("discover") {
                DiscoverScreen(container.playClient, location, onPlay = { playerSession = it })
            }
            composable("create") {
                // The callback receives a draft id, so an id "abc" navigates to "editor/abc".
                CreateScreen(container.draftStore) { nav.navigate("editor/$it") }
            }
            // If the draftId argument is missing, the editor receives an empty string.
            composable(
                "editor/{draftId}",
                arguments = listOf(navArgument("draftId") { type = NavType.StringType }),
            ) { entry ->
                EditorScreen(
                    container,
                    location,
                    entry.arguments?.getString("draftId") ?: "",
                    onPlay = { playerSession = it },
                )
            }
            // Each route helper returns a composable function, which is invoked here with the
            // destination's scope and its back-stack entry.
            composable("account") { AccountRoute(container, nav)(this, it) }
            composable("account-manage") { AccountManageRoute(container, nav)(this, it) }
            composable("aussehen") { AppearanceRoute(container, nav)(this, it) }
            composable("about") { AboutRoute(nav)(this, it) }
            composable("feedback") { FeedbackRoute(container, nav)(this, it) }
        }
    }

    // Placed after the scaffold, the player is drawn above it.
    playerSession?.let { session ->
        TourPlayerScreen(session, location) { playerSession = null }
    }

    // Dismissing the sheet sets showReset to false, so the sheet stays hidden even though
    // resetToken is unchanged.
    if (showReset && resetToken != null) {
        ResetPasswordSheet(container.auth, resetToken) { showReset = false }
    }
}

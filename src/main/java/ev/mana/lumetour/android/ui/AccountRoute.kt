/*
 * Hosts the account screen as a navigation destination, handing it the container's auth and avatar
 * store and turning each of its callbacks into a navigation step.
 */
package ev.mana.lumetour.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.lumetour.android.di.AppContainer

internal class AccountRoute(private val container: AppContainer, private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Each onOpen callback pushes a destination by string route, so these strings must match
        // routes registered with this NavHostController; onBack pops the current entry instead.
        AccountScreen(
            auth = container.auth,
            avatarStore = container.avatarStore,
            onBack = { nav.popBackStack() },
            onOpenManage = { nav.navigate("account-manage") },
            onOpenTheme = { nav.navigate("aussehen") },
            onOpenAbout = { nav.navigate("about") },
            onOpenFeedback = { nav.navigate("feedback") },
        )
    }
}

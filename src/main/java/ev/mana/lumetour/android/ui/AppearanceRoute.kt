/*
 * Exposes ManaAppearanceScreen from the ev.mana.ui package as a navigation destination, backed by
 * the container's theme store.
 */
package ev.mana.lumetour.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.lumetour.android.di.AppContainer
import ev.mana.ui.ManaAppearanceScreen

internal class AppearanceRoute(private val container: AppContainer, private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops the current entry, returning to the screen that opened appearance settings.
        ManaAppearanceScreen(
            themeStore = container.themeStore,
            onBack = { nav.popBackStack() },
        )
    }
}

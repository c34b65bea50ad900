/*
 * Wraps the about screen as a navigation destination whose back action pops the current back-stack
 * entry.
 */
package ev.mana.lumetour.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class AboutRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // popBackStack returns to the destination that navigated here.
        AboutScreen(onBack = { nav.popBackStack() })
    }
}

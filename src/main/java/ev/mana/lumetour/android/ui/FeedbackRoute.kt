/*
 * Connects the feedback screen to navigation, giving it the container's feedback client and auth
 * object and popping the back stack on back.
 */
package ev.mana.lumetour.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.lumetour.android.di.AppContainer

internal class FeedbackRoute(private val container: AppContainer, private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Both dependencies are read from the container when this composes.
        FeedbackScreen(client = container.feedback, auth = container.auth, onBack = { nav.popBackStack() })
    }
}

/*
 * Binds the account management screen into navigation, giving it the auth object from the app
 * container and popping the back stack when the user goes back.
 */
package ev.mana.lumetour.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ev.mana.lumetour.android.di.AppContainer

internal class AccountManageRoute(private val container: AppContainer, private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AccountManageScreen(auth = container.auth, onBack = { nav.popBackStack() })
    }
}

/*
 * Renders onboarding by passing the brand wordmark and page list defined alongside to
 * ManaOnboarding, forwarding onDone.
 */
package ev.mana.lumetour.android.ui

import androidx.compose.runtime.Composable
import ev.mana.ui.ManaOnboarding

@Composable
fun LumeTourOnboarding(onDone: () -> Unit) {
    ManaOnboarding(
        brandWordmark = LumeTourOnboardingBrand,
        pages = LumeTourOnboardingPages,
        onDone = onDone,
    )
}

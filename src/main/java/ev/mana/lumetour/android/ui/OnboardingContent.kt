/*
 * Defines the fixed onboarding content: a brand wordmark string and two pages, each with a German
 * headline and three rows. Each row is built positionally from a title, a one-line description and
 * a filled Material icon. LumeTourOnboarding passes both values unchanged to ManaOnboarding.
 */
package ev.mana.lumetour.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.TouchApp

import ev.mana.ui.ManaOnboardingPage
import ev.mana.ui.ManaOnboardingRow

/**
 * Passed as brandWordmark; being a compile-time constant, it is inlined at each use.
 */
const val LumeTourOnboardingBrand = "LumeTour"

/**
 * A top-level val, so the pages and rows are built once on first access and then shared by every
 * composition.
 */
val LumeTourOnboardingPages = listOf(
    ManaOnboardingPage(
        headline = "Du steuerst die Geschichte",
        rows = listOf(
            ManaOnboardingRow(
                "Nicht-lineares Video",
                "Wähle deinen Weg durch die Tour.",
                Icons.Filled.AccountTree,
            ),
            ManaOnboardingRow(
                "Eigene Infrastruktur",
                "Kein Big Tech, kein Tracking.",
                Icons.Filled.Shield,
            ),
            ManaOnboardingRow(
                "Sofort loslegen",
                "Ohne Konto: öffnen und ansehen.",
                Icons.Filled.PlayCircle,
            ),
        ),
    ),
    ManaOnboardingPage(
        headline = "So funktioniert's",
        rows = listOf(
            ManaOnboardingRow(
                "Touren entdecken",
                "Stöbere durch interaktive Touren.",
                Icons.Filled.Explore,
            ),
            ManaOnboardingRow(
                "Mitentscheiden",
                "An Verzweigungen tippst du weiter.",
                Icons.Filled.TouchApp,
            ),
            ManaOnboardingRow(
                "Flüssig streamen",
                "Adaptive Wiedergabe über Edge-Cache.",
                Icons.Filled.HighQuality,
            ),
        ),
    ),
)

/*
 * UI tests for the first-run flow and the account hub, built on LaunchedApp. Each test seeds
 * account state through container.auth where needed, launches MainActivity, drives it by its
 * German texts, and checks the screen together with side effects. These effects are the stored
 * onboarding flag, the persisted theme, feedback and mail recorded by StubServer, and the intent
 * of a started activity. The password-reset test launches twice: once to request the mail and once
 * with the mailed link as intent data.
 */
package ev.mana.lumetour.android.ui

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import ev.mana.ui.ManaThemeMode
import ev.mana.ui.ManaThemeStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartAndAccountTest : LaunchedApp() {
    /**
     * The top bar's back icon is found by its content description, since it shows no text.
     */
    private fun back() = click(compose.onAllNodesWithContentDescription("Zurück").onFirst())

    @Test
    fun startShowsOnboardingThenDiscover() {
        // With the flag left unset, onboarding shows first; its page button reads "Weiter" and
        // then "Los geht's" on the last page.
        launch(onboardingSeen = false)
        tap("Weiter")
        waitFor("So funktioniert's")
        tap("Los geht's")
        waitFor("Demo-Tour abspielen")
        // Finishing onboarding must also store the flag, not only change the screen.
        assertTrue(runBlocking { container.onboarding.seen.first() })
    }

    @Test
    fun accountHubOpensEachRouteAndBackReturns() {
        launch()
        openAccount()
        // Each pair is the hub row to tap and a text proving its screen opened; after going back,
        // "Modus & Farbwelt" from the hub confirms the return.
        for ((row, shown) in listOf("Konto" to "Du bist anonym", "Aussehen" to "Farbwelt", "Feedback" to "Deine Nachricht", "Über LumeTour" to "interaktive Video-Touren")) {
            tap(row)
            waitFor(shown)
            back()
            waitFor("Modus & Farbwelt")
        }
    }

    @Test
    fun appearanceIsKeptAcrossRestarts() {
        launch()
        openAccount()
        tap("Aussehen")
        tap("Wald")
        tap("Dunkel")
        signedInEmail()
        // The assertion below expects this sync to leave "wald" in place for a freshly registered
        // account.
        runBlocking { container.themeStore.syncThemePass(container.themePass) }
        scenario.recreate()
        waitFor("Farbwelt")
        // A new store instance reads the preferences from scratch, so this checks what was
        // persisted rather than the app's in-memory state.
        val kept = ManaThemeStore(app, "lumetour", "leinwand")
        assertEquals("wald" to ManaThemeMode.DARK, kept.themeId.value to kept.mode.value)
    }

    @Test
    fun feedbackRefusesEmptyTextThenSends() {
        // Signing in before launch is what puts the email into the feedback body.
        val email = signedInEmail()
        launch()
        openAccount()
        tap("Feedback")
        // Sending empty text must show the hint without leaving the form.
        tap("Senden")
        waitFor("Bitte schreib zuerst")
        // Choosing "Fehler" makes the sent kind "bug"; the quotes in the check below match it as a
        // JSON string value.
        tap("Fehler")
        type("Deine Nachricht", "Karte fehlt")
        tap("Senden")
        waitFor("Modus & Farbwelt")
        val sent = server.feedback.last().toString()
        // The recorded body is the failure message, so a missing field is visible in the output.
        assertTrue(sent, listOf("Karte fehlt", "\"bug\"", "lumetour", "1.0", email).all { it in sent })
    }

    @Test
    fun aboutShowsVersionAndOpensCredits() {
        launch()
        openAccount()
        tap("Über LumeTour")
        waitFor("LumeTour 1.0 · interaktive Video-Touren")
        // Credits are not shown until "Danke & Transparenz" is opened.
        assertFalse(shows("Jetpack Compose"))
        tap("Danke & Transparenz")
        tap("Media3")
        // Robolectric records started activities instead of opening them; this returns the intent
        // sent for the Media3 row.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://developer.android.com/media/media3", opened.action to opened.dataString)
    }

    private fun openKonto() {
        openAccount()
        tap("Konto")
    }

    @Test
    fun registerAwaitsVerification() {
        launch()
        openKonto()
        tap("Anmelden")
        tap("Registrieren")
        val email = "neu${System.nanoTime()}@lume.example"
        type("E-Mail", email)
        type("Passwort", "geheim")
        // In register mode two clickable nodes carry "Registrieren"; the last one is treated as
        // the submit button.
        tap("Registrieren", last = true)
        waitFor("bestätige die E-Mail an $email")
        // The verification link goes to the recorded mail, built on the verifyUrl that the app
        // passes.
        assertTrue(server.mail.last().startsWith("https://app.example/auth/verify?token="))
    }

    @Test
    fun signInWrongPasswordAndSignOut() {
        val email = "in${System.nanoTime()}@lume.example"
        runBlocking { container.auth.register(email, "richtig", "Ana", "https://app.example/auth/verify") }
        launch()
        openKonto()
        tap("Anmelden")
        type("E-Mail", email)
        type("Passwort", "falsch")
        tap("Anmelden", last = true)
        waitFor("E-Mail oder Passwort falsch.")
        // The email field keeps its value; only the password is replaced before the second
        // attempt.
        type("Passwort", "richtig")
        tap("Anmelden", last = true)
        waitFor("Angemeldet als $email")
        tap("Abmelden")
        waitFor("Du bist anonym unterwegs")
    }

    @Test
    fun forgotPasswordThenResetLinkSetsNewPassword() {
        val email = "reset${System.nanoTime()}@lume.example"
        runBlocking { container.auth.register(email, "alt", null, "https://app.example/auth/verify") }
        launch()
        openKonto()
        tap("Anmelden")
        tap("Passwort vergessen?")
        type("E-Mail", email)
        tap("Link senden")
        waitFor("Link gesendet an $email")
        val link = server.mail.last()
        assertTrue(link, link.startsWith("https://app.example/auth/reset?token="))
        // The first activity is closed before the link is opened in a new launch.
        scenario.close()

        launch(link = link)
        waitFor("Neues Passwort")
        type("Neues Passwort", "neu-1")
        tap("Passwort setzen")
        // The label turns to "…" while the request runs; the sheet closes once the password is set.
        compose.waitUntil(5_000) { !shows("Neues Passwort") }
        // An exception from signIn fails the test, so this line checks that the new password took
        // effect.
        runBlocking { container.auth.signIn(email, "neu-1") }
    }

    @Test
    fun verifiedLinkShowsDialog() {
        launch(link = "https://app.example/x/auth/verified")
        waitFor("Email confirmed")
        tap("Great")
        // tap already waited for idle, so this single check sees the dialog gone.
        assertFalse(shows("Email confirmed"))
    }
}

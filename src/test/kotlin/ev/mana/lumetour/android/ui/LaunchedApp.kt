/*
 * Base for Robolectric Compose UI tests that start MainActivity through ActivityScenario,
 * optionally with a link as intent data, against StubServer.shared. A subclass seeds state first,
 * through launch's onboarding flag, signedInEmail or publishedTour, then calls launch and drives
 * the screen with waitFor, tap, click and type. These helpers find nodes in the Compose semantics
 * tree by visible text, or by position for the controls that carry no text. The After hook closes
 * whatever scenario was started.
 */
package ev.mana.lumetour.android.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ev.mana.lumetour.android.LumeTourApp
import ev.mana.lumetour.android.MainActivity
import ev.mana.lumetour.android.data.PublishService
import ev.mana.lumetour.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity as the app starts it, against the replacement server, and a few finger moves. */
@RunWith(RobolectricTestRunner::class)
abstract class LaunchedApp {
    /**
     * An empty rule starts no activity itself, so launch must run before any lookup; the rule then
     * finds the content of the activity that the scenario started.
     */
    @get:Rule val compose = createEmptyComposeRule()
    val app: LumeTourApp = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each read goes back to app.container instead of a value captured when the test
     * object was built.
     */
    val container get() = app.container
    val server = StubServer.shared
    /**
     * Set only by launch; closeApp checks isInitialized so a test that fails before launching does
     * not throw a second error.
     */
    lateinit var scenario: ActivityScenario<MainActivity>

    fun launch(onboardingSeen: Boolean = true, link: String? = null) {
        // The flag is written before the activity starts, so the first screen already reads it as
        // seen; passing false leaves the stored flag as it is and does not reset it.
        if (onboardingSeen) runBlocking { container.onboarding.markSeen() }
        // A null link gives setData(null), an intent with no data; otherwise the string becomes
        // the intent's Uri, as with the reset link in the tests.
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).setData(link?.let(Uri::parse)))
    }

    @After
    fun closeApp() {
        if (::scenario.isInitialized) scenario.close()
    }

    /**
     * Substring and unmerged tree: "Du bist anonym" matches "Du bist anonym unterwegs" even inside
     * a merged button; it checks once and does not wait.
     */
    fun shows(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil throws a timeout error if the text is still absent after timeoutMs, which is 10 s
     * by default.
     */
    fun waitFor(text: String, timeoutMs: Long = 10_000) = compose.waitUntil(timeoutMs) { shows(text) }
    fun tap(text: String, last: Boolean = false) {
        waitFor(text)
        // Only nodes that have both the text and a click action, looked up in the merged tree so a
        // button's child label counts; last chooses between duplicates such as a mode switch and a
        // submit button with the same label.
        val matches = compose.onAllNodes(hasText(text, substring = true) and hasClickAction())
        click(if (last) matches.onLast() else matches.onFirst())
    }
    fun click(target: SemanticsNodeInteraction) {
        // performScrollTo throws for a node outside a scrollable container; the error is dropped
        // so the click still happens.
        runCatching { target.performScrollTo() }
        target.performSemanticsAction(SemanticsActions.OnClick)
        // Waiting for idle lets the next lookup see the recomposed screen.
        compose.waitForIdle()
    }
    fun type(label: String, value: String) {
        // The label is matched exactly, without substring; the last matching field is used, and
        // its whole content is replaced, so typing again overwrites an earlier value.
        compose.onAllNodes(hasSetTextAction() and hasText(label)).onLast().performTextReplacement(value)
    }

    /** The top bar's account button and the two tabs carry no text: found by place. */
    private fun unlabelled(pick: (List<SemanticsNode>) -> SemanticsNode) {
        val all = compose.onAllNodes(hasClickAction())
        val nodes = all.fetchSemanticsNodes()
        // Keeps clickable nodes with neither Text nor EditableText; pick must return an element of
        // this list, because indexOf maps it back to its index in all.
        val bare = nodes.filter { SemanticsProperties.Text !in it.config && SemanticsProperties.EditableText !in it.config }
        click(all[nodes.indexOf(pick(bare))])
    }
    /**
     * The topmost bare clickable is taken as the top bar's account button.
     */
    fun openAccount() = unlabelled { bare -> bare.minBy { it.boundsInRoot.top } }
    /**
     * The score ranks by bottom edge first, then by left edge: tabs at bottom 800 with left 0 and
     * 200 score 8,000,000 and 8,000,200, so the right one wins while left stays under 10 000 px.
     */
    fun openCreateTab() = unlabelled { bare -> bare.maxBy { it.boundsInRoot.bottom * 10_000 + it.boundsInRoot.left } }
    /**
     * Publishes, through the app's own store and PublishService, a tour "Am Tor" (start, at
     * 50.0/8.0) -> branch "Zum Markt" -> "Markt" (about 33 m north), plus an unlinked scene
     * "Clip" with the one video; returns org, project and tour handle.
     */
    fun publishedTour(title: String): List<String> {
        // Registers and signs in a fresh address so that the publish call below runs with a
        // session.
        signedInEmail()
        val store = container.draftStore
        val d = store.newDraft()
        val a = d.scenes[0].id
        val b = store.addBranchScene(d.id, a, "Zum Markt")
        val c = store.addNextScene(d.id, b)
        // Removes scene b's first branch; per the KDoc this leaves Clip unlinked.
        store.deleteBranch(d.id, b, store.drafts.value[0].scene(b)!!.branches[0].id)
        store.renameDraft(d.id, title)
        listOf(a to "Am Tor", b to "Markt", c to "Clip").forEach { (id, name) -> store.renameScene(d.id, id, name) }
        store.setLocation(d.id, a, 50.0, 8.0)
        // 0.0003° of latitude at about 111 km per degree gives the roughly 33 m north named above.
        store.setLocation(d.id, b, 50.0003, 8.0)
        store.setEndLink(d.id, "https://ende.example", "Mehr")
        // The temp file holds the text "clip", not real video data.
        store.setVideoFromFile(d.id, c, java.io.File.createTempFile("clip", ".mp4").apply { writeText("clip") })
        val url = runBlocking {
            // The draft is looked up again by id from the current drafts value so that the edits
            // above are included; the progress callback does nothing.
            PublishService(container.authoring).publish(store.drafts.value.first { it.id == d.id }, store, d.id, store.videoDir(d.id)) {}
        }
        return url.removePrefix("https://player.example/").split('/')
    }

    fun signedInEmail(): String {
        // nanoTime makes each address new, so registering never collides with an earlier account
        // on the shared server.
        val email = "u${System.nanoTime()}@lume.example"
        runBlocking {
            container.auth.register(email, "pw-1", null, "https://app.example/auth/verify")
            // signIn follows whatever register returned, including a registration that waits for
            // verification.
            container.auth.signIn(email, "pw-1")
        }
        return email
    }
}

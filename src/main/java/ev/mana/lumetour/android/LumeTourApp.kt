/*
 * Builds the shared AppContainer once per process and starts auth bootstrap off the main thread.
 */
package ev.mana.lumetour.android

import android.app.Application
import ev.mana.lumetour.android.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Application class — owns the DI container and bootstraps auth. */
class LumeTourApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // Fire-and-forget: onCreate returns before bootstrap finishes, so activities can start
        // while auth is still loading.
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch { container.auth.bootstrap() }
    }
}

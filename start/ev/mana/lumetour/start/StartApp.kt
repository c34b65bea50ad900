// Starts LumeTour as its host would, with Robolectric as that host: the replacement server from
// stubs/server on the `lumetour.server` setting, then LumeTourApp and MainActivity from the merged
// manifest; waits for the first screen and writes it to target/start.png. Not part of the test
// run: `mvn -B test -Dtest=StartApp`.
package ev.mana.lumetour.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import ev.mana.lumetour.android.MainActivity
import ev.mana.lumetour.stub.StubServer
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        println("LumeTour's server stand-in: ${StubServer.shared.url}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        image.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
        val png = File("target/start.png")
        ImageIO.write(image, "png", png)
        println("First screen written to ${png.absolutePath}")
    }
}

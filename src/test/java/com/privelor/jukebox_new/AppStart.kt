package com.privelor.jukebox_new

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.privelor.jukebox_new.data.HomeFeedStore
import java.io.File
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start command (`mvn -B test -Dtest=AppStart`): starts the API replacement, opens MainActivity
 * as the launcher would, waits for the home feed and saves the screen as target/app-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        AppHost.start()
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(10, MILLISECONDS); HomeFeedStore.sections.isNotEmpty() && !HomeFeedStore.loading }
            // A moment more for the cards' images, which load after the feed.
            repeat(100) { ShadowLooper.idleMainLooper(10, MILLISECONDS); Thread.sleep(20) }
            compose.waitForIdle()
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target").mkdirs()
            File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}

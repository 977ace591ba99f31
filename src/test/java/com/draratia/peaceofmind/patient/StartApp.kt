/*
 * Launches the app once from whatever activity the manifest marks as launcher, and reports what a
 * user would first see: the application class, the screen started, its visible texts, those of any
 * showing dialog, and a PNG of the window drawn with native graphics. It is a single test with no
 * assertions.
 */
package com.draratia.peaceofmind.patient

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The app's host for a run (not part of the test suite): Robolectric creates PatientApplication from the
 * manifest and launches the launcher activity as a phone would; this prints the screen that shows, its
 * visible texts, and writes target/start.png.   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first() throws if no launcher activity is declared.
        val info = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.name) as Class<out Activity>
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // If the launcher started another screen, that class is printed, yet the texts and picture
        // below still come from the launcher activity's own window.
        val shown = (shadowOf(app).nextStartedActivity?.component?.className ?: activity.javaClass.name)
        println("Application: ${app.javaClass.name}")
        println("Screen: $shown")
        val root = activity.window.decorView
        println("Texts: " + visibleTexts(root))
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let {
            println("Dialog: " + visibleTexts(it))
        }
        // coerceAtLeast(1) keeps createBitmap from failing when the window was never laid out and
        // has zero size.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/start.png")
    }

    /**
     * A view that is not visible drops its whole subtree, and blank texts are skipped.
     */
    private fun visibleTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

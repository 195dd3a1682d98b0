/*
 * Drives the launched activity page by page inside Robolectric: it switches the pager to each tab
 * without animation, lets queued main-looper work run, prints the shown texts of the whole window
 * and draws the decor view into one PNG per page.
 */
package it.fenvabex.callguard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: Robolectric stands in for the phone. It starts the server stand-in, launches the real
 * MainActivity, lets its background work settle, prints each page's visible texts and saves a PNG
 * of each page under target/. Run with: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class AppLauncher {
    @Test
    fun launch() {
        val activity = TestApp.launch()
        TestApp.settle(3000)
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        val pager = activity.findViewById<ViewPager2>(R.id.viewPager)
        for (page in 0 until tabs.tabCount) {
            // Passing false turns off the smooth scroll, so the page is current at once; the
            // settle after it lets layout and background results reach the main looper before
            // anything is read.
            pager.setCurrentItem(page, false)
            TestApp.settle(500)
            println("=== ${tabs.getTabAt(page)!!.text} ===")
            printTexts(activity.window.decorView)
            val root = activity.window.decorView
            // The bitmap takes the decor view's laid-out size, which follows the screen qualifier
            // in Config; the NATIVE graphics mode is what makes draw render real pixels.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // Page 0 is written as page-1.png, page 1 as page-2.png, and so on.
            File("target/page-${page + 1}.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun printTexts(view: View) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown) return
        if (view is TextView) {
            // An empty EditText prints its hint in brackets, so empty fields still appear; an
            // empty plain TextView prints nothing.
            val text = if (view.text.isEmpty() && view is EditText) "[${view.hint}]" else view.text
            if (text.isNotEmpty() && !isInTabs(view)) println("  $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    /**
     * Walks the parent chain up to the root; tab titles are left out because the page header line
     * already prints the current tab's text.
     */
    private fun isInTabs(view: View): Boolean =
        generateSequence(view.parent) { it.parent }.any { it is TabLayout }
}

/*
 * Drives the app as a home screen would, within one Robolectric test. The order of the widgets map
 * ties each provider to widget id index + 1. start, printWidgets and png all find a widget's view
 * through the shadow AppWidgetManager by that id. printWidgets lists each widget's texts and icon
 * names through collect, and png measures, lays out and draws a view into a PNG file.
 */
package pro.welroren.Welroren

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import stubs.OneCallStub

/**
 * The start: plays the home screen's part under Robolectric. It starts the weather stand-in on
 * the data folder given (-DdataDir, stubs/data by default), places one widget of each provider,
 * taps one to open MainActivity, types the settings given (-Dcity, -Dlat, -Dlon, -Dlanguage=en|eo,
 * -Dcelsius=true|false, -Dtime24=true|false) and presses Save. It prints what each widget and
 * MainActivity show, and writes their PNGs under target/launcher/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
class Launcher {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)
    private val out = File("target/launcher").apply { mkdirs() }
    /**
     * Widths in dp at which png renders each widget; the order of the keys also fixes which id
     * each provider gets.
     */
    private val widgets = mapOf(WelrorenWidget::class.java to 250, WelrorenWidgetLight::class.java to 250,
        WelrorenWidgetSmall::class.java to 180, WelrorenWidgetSmallLight::class.java to 180)

    @Test fun start() {
        val stub = OneCallStub(File(System.getProperty("dataDir", "stubs/data")))
        // Set before the first update broadcast, so every widget fetch in this run goes to
        // OneCallStub.
        System.setProperty("welroren.api", stub.address)
        // Ids start at 1 because 0 is AppWidgetManager.INVALID_APPWIDGET_ID.
        widgets.keys.forEachIndexed { i, provider ->
            shadowOf(manager).bindAppWidgetId(i + 1, ComponentName(app, provider))
            // Robolectric also hands an explicit broadcast to every receiver whose filter takes it; a
            // data Uri that no filter takes keeps it to the named receiver, as on Android.
            app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, Uri.parse("widget:update"))
                .setClass(app, provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(i + 1)))
            // Runs the queued broadcast on the main looper, so the widget's views exist before the
            // next provider is placed or anything is printed.
            shadowOf(Looper.getMainLooper()).idle()
        }
        printWidgets("Placed, before Save")

        // Id 1 is the first provider in the map; the shadow application records the activity start
        // that the click causes, and the next line reads it.
        shadowOf(manager).getViewFor(1).findViewById<View>(R.id.Widget)!!.performClick()
        val tapped = shadowOf(app).nextStartedActivity
        println("Tap on ${widgets.keys.first().simpleName} started ${tapped.component!!.shortClassName}")
        // Built from the tapped intent and taken through setup, so onCreate loads the stored
        // settings and onResume shows the last fetch before any field is typed into.
        val activity = Robolectric.buildActivity(MainActivity::class.java, tapped).setup().get()
        // Each property changes its field only when it is given; an absent one keeps the value
        // that onCreate loaded.
        System.getProperty("city")?.let { activity.find<EditText>(R.id.city).setText(it) }
        System.getProperty("lat")?.let { activity.find<EditText>(R.id.latitude).setText(it) }
        System.getProperty("lon")?.let { activity.find<EditText>(R.id.longitude).setText(it) }
        System.getProperty("language")?.let {
            // Any value other than en selects Esperanto.
            activity.find<RadioGroup>(R.id.language).check(if (it == "en") R.id.language_en else R.id.language_eo)
        }
        // String.toBoolean is true only for true in any letter case, so any other text unchecks
        // the box.
        System.getProperty("celsius")?.let { activity.find<CheckBox>(R.id.celsius).isChecked = it.toBoolean() }
        System.getProperty("time24")?.let { activity.find<CheckBox>(R.id.time24).isChecked = it.toBoolean() }
        // With coordinates that are not numbers, Save only shows an error, and the widgets keep
        // what they showed before.
        activity.find<View>(R.id.save).performClick()
        println("MainActivity after Save: message \"${activity.find<TextView>(R.id.message).text}\", " +
            "\"${activity.find<TextView>(R.id.lastFetch).text}\"")
        printWidgets("After Save")

        widgets.entries.forEachIndexed { i, (provider, widthDp) -> png(shadowOf(manager).getViewFor(i + 1), widthDp, provider.simpleName) }
        png(activity.window.decorView, 0, "MainActivity")
        stub.stop()
    }

    private fun <T : View> Activity.find(id: Int): T = findViewById<T>(id)!!

    private fun printWidgets(title: String) {
        println("== $title")
        widgets.keys.forEachIndexed { i, provider ->
            println(provider.simpleName)
            val shown = mutableListOf<Pair<String, String>>()
            collect(shadowOf(manager).getViewFor(i + 1), shown)
            // Forecast views are grouped by the part of their name before the first underscore, so
            // forecast1_day and forecast1_max print as day and max on one line; all other views
            // share one line.
            shown.groupBy { if (it.first.startsWith("forecast")) it.first.substringBefore("_") else "" }.forEach { (group, items) ->
                println("  " + items.joinToString("  ") { (name, value) -> "${name.removePrefix(group + "_")}=$value" })
            }
        }
    }

    /** Each text and the name of each icon, in layout order, under its view id. */
    private fun collect(view: View, shown: MutableList<Pair<String, String>>) {
        // Views without an id get an empty name, but their text is still listed.
        val name = if (view.id > 0) app.resources.getResourceEntryName(view.id) else ""
        when (view) {
            is TextView -> shown += name to view.text.toString()
            is ImageView -> shown += name to app.resources.getResourceEntryName(ReflectionHelpers.getField(view, "mResource"))
            is ViewGroup -> for (c in 0 until view.childCount) collect(view.getChildAt(c), shown)
        }
    }

    private fun png(view: View, widthDp: Int, name: String) {
        val density = app.resources.displayMetrics.density
        // A positive widthDp is scaled by density, so 180 dp becomes 360 px at the xhdpi density
        // of 2.0; 0 takes the screen's full width in pixels, as for MainActivity.
        val width = if (widthDp > 0) (widthDp * density).toInt() else app.resources.displayMetrics.widthPixels
        // An exact width and an unspecified height let the view take the height its content needs.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        // Check boxes and radio buttons show their new state at once, without their animation.
        view.jumpDrawablesToCurrentState()
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality argument of 100 has no effect.
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/launcher/$name.png")
    }
}

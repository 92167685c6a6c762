/*
 * Tests the four widget providers and MainActivity under Robolectric against a OneCallStub server.
 * serve writes the answers into a fresh temporary folder and points welroren.api at a new server,
 * so it must run before place, whose update fetches at once. place binds the next id and
 * broadcasts an update. shown reads back a widget's texts and icon names from the view that
 * Robolectric built for that id. The After method stops the server and clears the property, so
 * nothing carries over to the next test.
 */
package pro.welroren.Welroren

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import java.io.File
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.OneCallStub

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    @get:Rule val folder = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)
    private val london = File("stubs/data/london.json").readText()
    private val providers = listOf(WelrorenWidget::class.java, WelrorenWidgetLight::class.java,
        WelrorenWidgetSmall::class.java, WelrorenWidgetSmallLight::class.java)
    private var stub: OneCallStub? = null
    /**
     * JUnit builds a new instance for each test, so ids start at 1 in every test; 0 is
     * AppWidgetManager.INVALID_APPWIDGET_ID.
     */
    private var nextId = 1

    /** Starts the stand-in with these One Call answers and points the widgets at it. */
    private fun serve(vararg answers: String) {
        // The previous server is stopped so that it does not keep running beside the new one.
        stub?.stop()
        val dir = folder.newFolder()
        // File names only keep the answers apart: the server picks an answer by the lat and lon
        // inside it, so each answer needs its own place.
        answers.forEachIndexed { i, json -> File(dir, "$i.json").writeText(json) }
        stub = OneCallStub(dir)
        System.setProperty("welroren.api", stub!!.address)
    }

    @After fun stop() {
        stub?.stop()
        System.clearProperty("welroren.api")
    }

    private fun <T : View> Activity.find(id: Int): T = findViewById<T>(id)!!

    private fun edit(json: String, change: JSONObject.() -> Unit) = JSONObject(json).apply(change).toString()

    /** Places one widget of the provider, the way a home screen binds it and asks for an update. */
    private fun place(provider: Class<*>): Int {
        // Post-increment: the first place in a test returns 1, the next one 2.
        val id = nextId++
        shadowOf(manager).bindAppWidgetId(id, ComponentName(app, provider))
        update(provider)
        return id
    }

    private fun update(provider: Class<*>) {
        // Takes all ids bound to the provider, so one update refreshes every widget of that
        // provider placed so far.
        val ids = manager.getAppWidgetIds(ComponentName(app, provider))
        // Robolectric also hands an explicit broadcast to every receiver whose filter takes it; a
        // data Uri that no filter takes keeps it to the named receiver, as on Android.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, Uri.parse("widget:update")).setClass(app, provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The id is looked up by name at run time; the result is null when the widget's layout has no
     * such view, as for the forecast views in the small widgets.
     */
    private fun view(widget: Int, name: String): View? =
        shadowOf(manager).getViewFor(widget).findViewById<View>(app.resources.getIdentifier(name, "id", app.packageName))

    private fun text(widget: Int, name: String) = (view(widget, name) as TextView).text.toString()

    private fun icon(widget: Int, name: String): String =
        app.resources.getResourceEntryName(ReflectionHelpers.getField<Int>(view(widget, name) as ImageView, "mResource"))

    /** What a widget shows: city, temperature, description, icon and, for the medium ones, the forecast. */
    private fun shown(widget: Int): List<String> {
        val all = mutableListOf(text(widget, "cityName"), text(widget, "temp"), text(widget, "weather"), icon(widget, "image"))
        // Only the medium layouts have forecast views, so the small widgets give four items.
        if (view(widget, "forecast1_day") != null) {
            for (n in 1..5) {
                all += listOf(text(widget, "forecast${n}_day"), icon(widget, "forecast${n}_image"),
                    text(widget, "forecast${n}_max"), text(widget, "forecast${n}_min"))
            }
        }
        return all
    }

    /**
     * Expected from stubs/data/london.json in the default Esperanto with Celsius; the forecast
     * list holds day, icon, max and min for each of the five days.
     */
    private val londonCurrent = listOf("London", "7º", "Malmultaj nuboj", "wi_day_sunny_overcast")
    private val londonForecast = listOf("Mar", "wi_cloud", "8º", "3º", "Mer", "wi_day_rain", "6º", "1º",
        "Ĵaŭ", "wi_day_sunny", "4º", "0º", "Ven", "wi_day_snow", "1º", "-2º", "Sab", "wi_cloudy", "5º", "0º")

    @Test fun mediumWidgetShowsTheFetchedWeather() {
        serve(london)
        assertEquals(londonCurrent + londonForecast, shown(place(WelrorenWidget::class.java)))
    }

    @Test fun mediumLightWidgetShowsTheFetchedWeather() {
        serve(london)
        assertEquals(londonCurrent + londonForecast, shown(place(WelrorenWidgetLight::class.java)))
    }

    @Test fun smallWidgetShowsTheFetchedWeather() {
        serve(london)
        assertEquals(londonCurrent, shown(place(WelrorenWidgetSmall::class.java)))
    }

    @Test fun smallLightWidgetShowsTheFetchedWeather() {
        serve(london)
        assertEquals(londonCurrent, shown(place(WelrorenWidgetSmallLight::class.java)))
    }

    @Test fun aFailedFetchShowsTheValuesOfTheLastGoodFetch() {
        serve(london)
        val widgets = providers.map { place(it) }
        // The default city name follows the language that the first update switched to.
        providers.forEach { update(it) }
        val good = widgets.map { shown(it) }
        val storage = app.getSharedPreferences("AppStorage", 0)
        val stamp = storage.getString("widgetTimestampStr", null)
        // A stamp that no fetch would write, so any successful fetch during the checks below would
        // overwrite it and fail them.
        storage.edit().putString("widgetTimestampStr", "earlier").commit()
        fun assertLastGoodAfterUpdating(updated: List<Class<*>>) {
            updated.forEach { update(it) }
            assertEquals(good, widgets.map { shown(it) })
            assertEquals("earlier", storage.getString("widgetTimestampStr", null))
        }
        // The service is down.
        stub!!.stop()
        // With the server stopped, its port refuses the connection.
        assertLastGoodAfterUpdating(providers)
        // Fewer than the five daily entries that the medium widgets show.
        serve(edit(london) { put("daily", JSONArray((0..3).map { getJSONArray("daily").get(it) })) })
        assertLastGoodAfterUpdating(providers.subList(0, 2))
        // An answer cut short.
        serve("{\"lat\":51.51,\"lon\":-0.12,\"timezone_offset\":0,")
        assertLastGoodAfterUpdating(providers)
        // No answer within 9 seconds: a port that takes the connection and never answers.
        ServerSocket(0).use { silent ->
            System.setProperty("welroren.api", "http://127.0.0.1:${silent.localPort}")
            val start = System.nanoTime()
            // Only one provider is timed, so the 9 seconds or more measured belong to a single
            // update.
            assertLastGoodAfterUpdating(providers.subList(0, 1))
            assertTrue(System.nanoTime() - start >= 9_000_000_000)
            assertLastGoodAfterUpdating(providers.subList(1, 4))
        }
        assertTrue(stamp!!.matches(Regex("\\d\\d:\\d\\d")))
    }

    @Test fun fahrenheitConvertsEveryTemperature() {
        serve(london)
        app.getSharedPreferences("AppStorage", 0).edit().putBoolean("widgetCelsius", false).commit()
        val widgets = providers.map { place(it) }
        assertEquals(listOf("44º"), widgets.map { text(it, "temp") }.distinct())
        // 8 gives 72 / 5 = 14, plus 32; -2 gives -18 / 5 = -3, plus 32.
        assertEquals(listOf("46º", "29º"), listOf(text(widgets[0], "forecast1_max"), text(widgets[1], "forecast4_min")))
    }

    @Test fun languageChoosesDescriptionsAndDayNames() {
        serve(london)
        val storage = app.getSharedPreferences("AppStorage", 0)
        storage.edit().putString("widgetLanguage", "en").commit()
        val widgets = providers.map { place(it) }
        assertEquals(listOf("Few clouds"), widgets.map { text(it, "weather") }.distinct())
        assertEquals(listOf("Tue", "Sat"), listOf(text(widgets[0], "forecast1_day"), text(widgets[1], "forecast5_day")))
        // Switching back and updating checks that the widgets follow the new setting instead of
        // keeping English.
        storage.edit().putString("widgetLanguage", "eo").commit()
        providers.forEach { update(it) }
        assertEquals(listOf("Malmultaj nuboj"), widgets.map { text(it, "weather") }.distinct())
        assertEquals(listOf("Mar", "Sab"), listOf(text(widgets[0], "forecast1_day"), text(widgets[1], "forecast5_day")))
    }

    @Test fun currentConditionsUseTheNightIconOutsideSunriseToSunset() {
        val today = JSONObject(london).getJSONArray("daily").getJSONObject(0)
        fun at(dt: Long) = edit(london) { getJSONObject("current").put("dt", dt) }
        // A dt equal to sunset already counts as night, a dt equal to sunrise counts as day and
        // one second earlier counts as night, so the day icon covers sunrise up to, but not
        // including, sunset.
        serve(at(today.getLong("sunset")))
        val widgets = providers.map { place(it) }
        assertEquals(listOf("wi_night_alt_partly_cloudy"), widgets.map { icon(it, "image") }.distinct())
        // Forecast icons stay day icons whatever the current time.
        assertEquals("wi_day_rain", icon(widgets[0], "forecast2_image"))
        serve(at(today.getLong("sunrise")))
        providers.forEach { update(it) }
        assertEquals(listOf("wi_day_sunny_overcast"), widgets.map { icon(it, "image") }.distinct())
        serve(at(today.getLong("sunrise") - 1))
        providers.forEach { update(it) }
        assertEquals(listOf("wi_night_alt_partly_cloudy"), widgets.map { icon(it, "image") }.distinct())
    }

    @Test fun aTapOnAnyWidgetOpensMainActivity() {
        serve(london)
        for (provider in providers) {
            view(place(provider), "Widget")!!.performClick()
            // nextStartedActivity takes one started intent per call, so each provider's tap is
            // checked on its own.
            assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
    }

    @Test fun mainActivitySavesTheSettingsAndUpdatesPlacedWidgets() {
        // Two answers: London, and a copy moved to 48.85, 2.35 with 11.2 degrees. After Save the
        // widgets fetch the copy by its coordinates, and 11.2 shows as 11º.
        serve(london, edit(london) { put("lat", 48.85); put("lon", 2.35); getJSONObject("current").put("temp", 11.2) })
        val widgets = providers.map { place(it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The fetches made when the widgets were placed already stored a stamp, which onResume
        // shows in the label.
        assertTrue(activity.find<TextView>(R.id.lastFetch).text.matches(Regex(".*\\d\\d:\\d\\d")))
        assertEquals("51.51", activity.find<EditText>(R.id.latitude).text.toString())
        activity.find<EditText>(R.id.city).setText("Paris")
        activity.find<EditText>(R.id.latitude).setText("48.85")
        activity.find<EditText>(R.id.longitude).setText("2.35")
        activity.find<RadioGroup>(R.id.language).check(R.id.language_en)
        // Unticked, so the stamp written by the fetches after Save has the AM or PM form checked
        // below.
        activity.find<CheckBox>(R.id.time24).isChecked = false
        activity.find<View>(R.id.save).performClick()
        // The city is the name that was typed, and the description follows the English setting.
        assertEquals(listOf(listOf("Paris", "11º", "Few clouds")), widgets.map { shown(it).subList(0, 3) }.distinct())
        val storage = app.getSharedPreferences("AppStorage", 0)
        assertTrue(storage.getString("widgetTimestampStr", "")!!.matches(Regex("\\d\\d:\\d\\d [AP]M")))
        assertEquals(listOf("48.85", "2.35", "en"), listOf("widgetLatitudeStr", "widgetLongitudeStr", "widgetLanguage").map { storage.getString(it, "") })
    }

    @Test fun mainActivityRefusesALatitudeThatIsNotANumber() {
        // No server is started: the save is refused before any fetch or write.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.find<EditText>(R.id.latitude).setText("north")
        activity.find<View>(R.id.save).performClick()
        assertEquals(app.getString(R.string.error_coordinates), activity.find<TextView>(R.id.message).text.toString())
        // onCreate only reads the preferences, so a refused save leaves the file with no keys.
        assertEquals(emptyMap<String, Any>(), app.getSharedPreferences("AppStorage", 0).all)
    }
}

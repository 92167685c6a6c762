/*
 * Fills a home-screen weather widget with the current conditions for a stored location. On each
 * update the provider reads location, units and language from the "AppStorage" preferences, starts
 * a WeatherFetchTask and waits up to nine seconds for it. The task downloads the current
 * conditions and, while holding the provider's monitor, writes temperature, condition id and the
 * day/night flag into the provider's fields, then clears fetching. If the fetch failed or timed
 * out, the last values saved in preferences are shown; otherwise the new values are saved for next
 * time. Icon and description are then derived from the condition id and pushed to every widget id
 * passed in.
 */
package pro.welroren.Welroren

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.AsyncTask
import android.widget.RemoteViews

import java.net.URL
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Implementation of App Widget functionality.
 */
class WelrorenWidgetSmallLight: AppWidgetProvider() {

    /**
     * Set true by onUpdate before the task starts and cleared either by the task or by the
     * timeout; onUpdate's wait loop runs while it is true.
     */
    @Volatile var fetching = false
    /**
     * True after a network error, a JSON parse error or a timeout; set false only when the task
     * parses a response successfully.
     */
    @Volatile var fetchFailed = false

    // Set preferences
    var weatherCode = 0
    /**
     * These coordinates match the preference defaults read in onUpdate, so they apply when no
     * location has been stored.
     */
    var latitude = 51.51
    var longitude = -0.12
    private var language = "eo"
    private var celsius = true
    var daytime = true
    /**
     * Preformatted text with its degree sign; the same string is shown and saved, and it is also
     * the default when nothing has been saved.
     */
    var temperature = "-º"

    /**
     * Formats the device's current time with an English locale, so the 12-hour marker is always
     * AM/PM, e.g. 14:05 gives "14:05" or "02:05 PM".
     */
    fun formatTime(time24: Boolean): String {
        // Get current local time
        val currentTime = Date()
        val timeFormat = when(time24) {
            true -> SimpleDateFormat("HH:mm", Locale.ENGLISH)
            false -> SimpleDateFormat("hh:mm a", Locale.ENGLISH)
        }
        return timeFormat.format(currentTime)
    }

    /**
     * The API is asked for metric units, so the value arrives in Celsius and is converted only
     * when Fahrenheit is selected.
     */
    fun formatTemperature(value: Int): String {
        var value = value
        // Integer arithmetic truncates: 21 becomes 21*9=189, 189/5=37, plus 32 gives "69º".
        value = if(celsius) value else value * 9/5 + 32
        return "${value}º"
    }

    /**
     * Maps the condition id from current.weather[0].id to a drawable; only some ids have separate
     * day and night images, and any unlisted id, including the 0 default, gives wi_na.
     */
    fun getWeatherIcon(code: Int, daytime: Boolean): Int {
        return when (code) {
            200, 201, 202 -> R.drawable.wi_thunderstorm
            210 -> if (daytime) R.drawable.wi_day_thunderstorm else R.drawable.wi_night_alt_thunderstorm
            211, 212, 221 -> R.drawable.wi_thunderstorm
            230 -> if (daytime) R.drawable.wi_day_storm_showers else R.drawable.wi_night_alt_storm_showers
            231 -> if (daytime) R.drawable.wi_day_storm_showers else R.drawable.wi_night_alt_storm_showers
            232 -> if (daytime) R.drawable.wi_day_storm_showers else R.drawable.wi_night_alt_storm_showers
            300 -> if (daytime) R.drawable.wi_day_sprinkle else R.drawable.wi_night_alt_sprinkle
            301 -> if (daytime) R.drawable.wi_day_sprinkle else R.drawable.wi_night_alt_sprinkle
            302 -> if (daytime) R.drawable.wi_day_sprinkle else R.drawable.wi_night_alt_sprinkle
            310 -> if (daytime) R.drawable.wi_day_sprinkle else R.drawable.wi_night_alt_sprinkle
            311 -> if (daytime) R.drawable.wi_day_sprinkle else R.drawable.wi_night_alt_sprinkle
            312 -> if (daytime) R.drawable.wi_day_sprinkle else R.drawable.wi_night_alt_sprinkle
            313 -> if (daytime) R.drawable.wi_day_sprinkle else R.drawable.wi_night_alt_sprinkle
            314 -> if (daytime) R.drawable.wi_day_sprinkle else R.drawable.wi_night_alt_sprinkle
            321 -> if (daytime) R.drawable.wi_day_sprinkle else R.drawable.wi_night_alt_sprinkle
            500 -> if (daytime) R.drawable.wi_day_rain else R.drawable.wi_night_alt_rain
            501, 502, 503, 504 -> R.drawable.wi_rain
            511 -> R.drawable.wi_sleet
            520 -> if (daytime) R.drawable.wi_day_rain else R.drawable.wi_night_alt_rain
            521, 522, 531 -> R.drawable.wi_rain
            600 -> if (daytime) R.drawable.wi_day_snow else R.drawable.wi_night_alt_snow
            601, 602 -> R.drawable.wi_snow
            611, 612, 613, 615, 616 -> R.drawable.wi_sleet
            620, 621, 622 -> R.drawable.wi_snow
            701 -> R.drawable.wi_fog
            711 -> R.drawable.wi_smoke
            721 -> R.drawable.wi_fog
            731 -> R.drawable.wi_sandstorm
            741 -> R.drawable.wi_fog
            751, 761 -> R.drawable.wi_sandstorm
            762 -> R.drawable.wi_volcano
            771, 781 -> R.drawable.wi_hurricane
            800 -> if (daytime) R.drawable.wi_day_sunny else R.drawable.wi_night_clear
            801 -> if (daytime) R.drawable.wi_day_sunny_overcast else R.drawable.wi_night_alt_partly_cloudy
            802 -> if (daytime) R.drawable.wi_day_cloudy else R.drawable.wi_night_alt_cloudy
            803 -> R.drawable.wi_cloud
            804 -> R.drawable.wi_cloudy
            else -> R.drawable.wi_na
        }
    }

    /**
     * Resolves the description from the app's own string resources, not from the API text, so any
     * language with translated resources works; unlisted ids give WeatherDesc0.
     */
    fun getWeatherDescription(weatherCode: Int, context: Context, language: String): String {
        // Set language
        val locale = Locale(language)
        // This changes the process-wide default locale and the context's resource configuration,
        // so later lookups in the process also use this language, not just this getString call.
        Locale.setDefault(locale)
        val res: Resources = context.resources
        val dm = res.displayMetrics
        val conf: Configuration = res.configuration
        conf.setLocale(locale)
        res.updateConfiguration(conf, dm)

        val weatherDescription = when (weatherCode) {
            200 -> R.string.WeatherDesc200
            201 -> R.string.WeatherDesc201
            202 -> R.string.WeatherDesc202
            210 -> R.string.WeatherDesc210
            211 -> R.string.WeatherDesc211
            212 -> R.string.WeatherDesc212
            221 -> R.string.WeatherDesc221
            230 -> R.string.WeatherDesc230
            231 -> R.string.WeatherDesc231
            232 -> R.string.WeatherDesc232
            300 -> R.string.WeatherDesc300
            301 -> R.string.WeatherDesc301
            302 -> R.string.WeatherDesc302
            310 -> R.string.WeatherDesc310
            311 -> R.string.WeatherDesc311
            312 -> R.string.WeatherDesc312
            313 -> R.string.WeatherDesc313
            314 -> R.string.WeatherDesc314
            321 -> R.string.WeatherDesc321
            500 -> R.string.WeatherDesc500
            501 -> R.string.WeatherDesc501
            502 -> R.string.WeatherDesc502
            503 -> R.string.WeatherDesc503
            504 -> R.string.WeatherDesc504
            511 -> R.string.WeatherDesc511
            520 -> R.string.WeatherDesc520
            521 -> R.string.WeatherDesc521
            522 -> R.string.WeatherDesc522
            531 -> R.string.WeatherDesc531
            600 -> R.string.WeatherDesc600
            601 -> R.string.WeatherDesc601
            602 -> R.string.WeatherDesc602
            611 -> R.string.WeatherDesc611
            612 -> R.string.WeatherDesc612
            613 -> R.string.WeatherDesc613
            615 -> R.string.WeatherDesc615
            616 -> R.string.WeatherDesc616
            620 -> R.string.WeatherDesc620
            621 -> R.string.WeatherDesc621
            622 -> R.string.WeatherDesc622
            701 -> R.string.WeatherDesc701
            711 -> R.string.WeatherDesc711
            721 -> R.string.WeatherDesc721
            731 -> R.string.WeatherDesc731
            741 -> R.string.WeatherDesc741
            751 -> R.string.WeatherDesc751
            761 -> R.string.WeatherDesc761
            762 -> R.string.WeatherDesc762
            771 -> R.string.WeatherDesc771
            781 -> R.string.WeatherDesc781
            800 -> R.string.WeatherDesc800
            801 -> R.string.WeatherDesc801
            802 -> R.string.WeatherDesc802
            803 -> R.string.WeatherDesc803
            804 -> R.string.WeatherDesc804
            else -> R.string.WeatherDesc0
        }
        return context.getString(weatherDescription)
    }

    /**
     * Runs the whole refresh synchronously: it blocks until the fetch finishes or times out, so
     * the fields read below already hold either fresh or restored values.
     */
    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        val sharedPref = context.getSharedPreferences(
            "AppStorage", Context.MODE_PRIVATE)

        // Acquire stored preferences
        val city = sharedPref.getString("widgetCity", context.getString(R.string.City_London)).toString()
        val time24 = sharedPref.getBoolean("widgetTime24", true)
        // Coordinates are stored as strings and parsed here, so a stored value that is not a
        // number throws NumberFormatException.
        latitude = sharedPref.getString("widgetLatitudeStr", "51.51").toString().toDouble()
        longitude = sharedPref.getString("widgetLongitudeStr", "-0.12").toString().toDouble()
        language = sharedPref.getString("widgetLanguage", "eo").toString()
        celsius = sharedPref.getBoolean("widgetCelsius", true)

        // Get info through API
        fetching = true
        // fetching is set first because the task drops its result when it finds fetching false,
        // and the loop below would otherwise end at once.
        WeatherFetchTask().execute()

        // Wait around for API to return if it is taking a little while
        val startTime = LocalDateTime.now()
        // Spins until the fetch task clears fetching or nine seconds pass since startTime; on
        // timeout the fetch counts as failed and the last saved values are shown.
        while (fetching) {
            val currentTime = LocalDateTime.now()
            val period = 9 // Maximum number of seconds to wait
            val futureTime = startTime.plusSeconds(period.toLong())
            // The loop and the task lock the same provider instance; re-checking fetching inside
            // the lock means a task that finished just before the timeout keeps its result instead
            // of being marked failed.
            if (currentTime > futureTime) synchronized(this) {
                if (fetching) fetchFailed = true
                fetching = false
            }
        }

        // If fetching failed, use last known values
        if (fetchFailed) {
            // With nothing saved yet this gives "-º" and code 0, which shows the wi_na icon and
            // the WeatherDesc0 text; daytime keeps whatever value it already has.
            temperature = sharedPref.getString("widgetTemp", "-º").toString()
            weatherCode = sharedPref.getInt("widgetWeatherCode", 0)
        } else {
            // Save used values for display in case of failure later
            sharedPref.edit().putString("widgetTimestampStr", formatTime(time24)).apply()
            sharedPref.edit().putString("widgetTemp", temperature).apply()
            sharedPref.edit().putInt("widgetWeatherCode", weatherCode).apply()
        }

        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            // Each id gets its own RemoteViews with the same content; an empty id array updates
            // nothing, but the fetch and the saves above still happen.
            val views = RemoteViews(context.packageName, R.layout.welroren_widget_small_light)

            // Prepare intent
            val intent = Intent(context, MainActivity::class.java)
            // Request code 0 with FLAG_IMMUTABLE gives one shared intent that opens MainActivity
            // when the Widget view is tapped.
            val pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_IMMUTABLE)

            views.setOnClickPendingIntent(R.id.Widget, pendingIntent)
            views.setTextViewText(R.id.cityName, city)
            views.setImageViewResource(R.id.image, getWeatherIcon(weatherCode, daytime))
            views.setTextViewText(R.id.temp, temperature)
            views.setTextViewText(R.id.weather, getWeatherDescription(weatherCode, context, language))

            // Request an update of the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    // Perform network activity
    inner class WeatherFetchTask : AsyncTask<String, Void, String?>() {

        private val apiKey = "YOUR_OPENWEATHERMAP_API_KEY"

        /**
         * Runs on a background thread and reads the provider's latitude and longitude, which
         * onUpdate set before starting the task.
         */
        override fun doInBackground(vararg params: String): String? {

            val responseStr: String
            try {
                // The host comes from the "welroren.api" system property when set, else the public
                // OpenWeatherMap host; minutely and hourly data are excluded because only current
                // and daily[0] are read.
                val url = URL("${System.getProperty("welroren.api", "https://api.openweathermap.org")}/data/3.0/onecall?lat=$latitude&lon=$longitude&exclude=minutely,hourly&units=metric&lang=en&appid=$apiKey")
                responseStr = String(url.readBytes())
            } catch (e: Exception) {
                // Clearing fetching here ends onUpdate's wait immediately, without waiting for the
                // nine-second timeout.
                fetchFailed = true
                fetching = false
                return null
            }

            synchronized(this@WelrorenWidgetSmallLight) {
                // Once onUpdate has given up waiting, it shows the stored values, so a late answer
                // writes nothing.
                if (!fetching) return null
                try {
                    // Extract JSON
                    val rootObj = JSONObject(responseStr)
                    val timezoneOffset = rootObj.getInt("timezone_offset")
                    val currentObj = rootObj.getJSONObject("current")
                    val dailyArr = rootObj.getJSONArray("daily")

                    val currentDt = currentObj.getLong("dt")
                    val sunriseTime = dailyArr.getJSONObject(0).getLong("sunrise")
                    val sunsetTime = dailyArr.getJSONObject(0).getLong("sunset")
                    // Day means sunrise <= dt < sunset for today's entry, e.g. dt 1000 with
                    // sunrise 900 and sunset 1800 is day; dt equal to sunset counts as night.
                    daytime = (currentDt >= sunriseTime) && (currentDt < sunsetTime)

                    // toInt truncates toward zero, so 21.7 becomes 21 and -0.6 becomes 0 before
                    // conversion.
                    temperature = formatTemperature(currentObj.getDouble("temp").toInt())

                    val weatherArr = currentObj.getJSONArray("weather")
                    val mainWeatherObj = weatherArr.getJSONObject(0)
                    // Only the first weather entry is used; it selects both the icon and the
                    // description.
                    weatherCode = mainWeatherObj.getInt("id")

                    fetchFailed = false
                } catch (exception: Exception) {
                    fetchFailed = true
                }

                // Cleared inside the lock after all fields are written, so onUpdate never sees
                // fetching false while the values are half updated.
                fetching = false
            }
            return responseStr

        }
    }

}

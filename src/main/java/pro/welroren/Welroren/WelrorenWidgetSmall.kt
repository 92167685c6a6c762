/*
 * Drives a home-screen weather widget: each update reads the saved city, coordinates, language,
 * unit and clock settings, starts a background fetch of current weather and spins until it ends or
 * 9 seconds pass. The volatile loading and fetchFailed flags, together with a lock on the provider
 * instance, decide whether the task or the timeout settles the outcome. On success the fresh
 * temperature and condition code are saved to shared preferences, and on failure the saved ones
 * are read back. Then each widget id gets a RemoteViews with city, icon, temperature and localized
 * description.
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
import android.util.DisplayMetrics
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
class WelrorenWidgetSmall : AppWidgetProvider() {
    /**
     * Written by the fetch task or the timeout, and read once the wait loop has ended to choose
     * between fresh and saved values.
     */
    @Volatile private var fetchFailed = false
    /**
     * True while a fetch is outstanding. The wait loop in onUpdate spins on it, and either the
     * task (success, parse failure or network failure) or the timeout clears it.
     */
    @Volatile private var loading = false
    /**
     * Replaced from preferences in onUpdate before the task starts, and the task reads it through
     * getLatitude and getLongitude.
     */
    private var latitude: Double = 51.51
    private var longitude: Double = -0.12
    private var temperature: String = "-"+ 186.toChar()
    /**
     * Code 0 matches no listed condition, so it ends in the else branches: wi_na and WeatherDesc0.
     */
    private var weatherCode = 0
    /**
     * Only the fetch sets this, and it is never saved or read back, so after a failed fetch the
     * icon uses whatever value this instance already holds.
     */
    private var daytime = true
    private var language = "eo"
    /**
     * Read by formatTemperature while the task parses, so the saved temperature string keeps the
     * unit that was active at fetch time.
     */
    private var celsius = true

    /**
     * Uses Locale.ENGLISH so the AM/PM marker does not depend on the device language, e.g. 14:05
     * gives "14:05" or "02:05 PM".
     */
    fun formatTime(is24HourFormat: Boolean): String {
        val currentTime = Date()
        val timeFormat: SimpleDateFormat = if (is24HourFormat) {
            SimpleDateFormat("HH:mm", Locale.ENGLISH)
        } else {
            SimpleDateFormat("hh:mm a", Locale.ENGLISH)
        }
        return timeFormat.format(currentTime)
    }

    /**
     * Integer arithmetic is used: 20 gives 20*9/5+32 = 36+32 = 68, and -1 gives -9/5 = -1
     * (truncated toward zero) +32 = 31.
     */
    fun formatTemperature(temperatureCelsius: Int): String {
        var temperatureToShow: Int = temperatureCelsius
        if (!celsius) {
            // Konvertas al Farenhejto
            temperatureToShow = temperatureCelsius * 9 / 5 + 32
        }
        return "$temperatureToShow"+186.toChar()
    }

    // Maps an OpenWeatherMap condition code to an icon, with day and night variants for some codes
    fun getWeatherIcon(weatherCode: Int, day: Boolean): Int {
        // Any code that is not listed, including 0, falls to wi_na.
        return when (weatherCode) {
            200, 201, 202 -> R.drawable.wi_thunderstorm
            210 -> if (day) R.drawable.wi_day_thunderstorm else R.drawable.wi_night_alt_thunderstorm
            211, 212, 221 -> R.drawable.wi_thunderstorm
            230, 231, 232 -> if (day) R.drawable.wi_day_storm_showers else R.drawable.wi_night_alt_storm_showers
            300, 301, 302, 310, 311, 312, 313, 314, 321 -> if (day) R.drawable.wi_day_sprinkle else R.drawable.wi_night_alt_sprinkle
            500 -> if (day) R.drawable.wi_day_rain else R.drawable.wi_night_alt_rain
            501, 502, 503, 504 -> R.drawable.wi_rain
            511 -> R.drawable.wi_sleet
            520 -> if (day) R.drawable.wi_day_rain else R.drawable.wi_night_alt_rain
            521, 522, 531 -> R.drawable.wi_rain
            600 -> if (day) R.drawable.wi_day_snow else R.drawable.wi_night_alt_snow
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
            800 -> if (day) R.drawable.wi_day_sunny else R.drawable.wi_night_clear
            801 -> if (day) R.drawable.wi_day_sunny_overcast else R.drawable.wi_night_alt_partly_cloudy
            802 -> if (day) R.drawable.wi_day_cloudy else R.drawable.wi_night_alt_cloudy
            803 -> R.drawable.wi_cloud
            804 -> R.drawable.wi_cloudy
            else -> R.drawable.wi_na
        }
    }

    /**
     * Sets the process default locale and the context's resource configuration to the chosen
     * language before the lookup, so getString resolves in that language. Both changes stay in
     * effect after the call.
     */
    fun getWeatherDescription(weatherCode: Int, context: Context, language: String): String {
        val locale = Locale(language)
        Locale.setDefault(locale)

        val resources: Resources = context.resources
        val dm: DisplayMetrics = resources.displayMetrics
        val config: Configuration = resources.configuration
        config.setLocale(locale)
        resources.updateConfiguration(config, dm)

        // Codes that are not listed resolve to WeatherDesc0.
        val description: String = context.getString(
            when (weatherCode) {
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
        )
        return description
    }

    fun getLatitude(): Double {
        return latitude
    }

    fun getLongitude(): Double {
        return longitude
    }

    /**
     * An inner class, so it writes the provider's temperature, code and daytime fields directly,
     * and it locks the same provider instance that onUpdate's timeout locks.
     */
    inner class WeatherFetchTask : AsyncTask<String?, Void?, String?>() {

        private val apiKey = "YOUR_OPENWEATHERMAP_API_KEY"

        override fun doInBackground(vararg params: String?): String? {
            val response: String = try {
                // The base URL can be overridden through the system property welroren.api.
                // units=metric makes the temperature arrive in Celsius, which formatTemperature
                // assumes.
                val urlString = "${System.getProperty("welroren.api", "https://api.openweathermap.org")}/data/3.0/onecall?" +
                        "lat=${getLatitude()}&lon=${getLongitude()}&exclude=minutely,hourly&units=metric&lang=en&appid=$apiKey"
                // Blocks this background thread until the whole body is read. Any I/O or URL
                // exception goes to the catch below.
                URL(urlString).readText()
            } catch (e: Exception) {
                // A network failure marks the fetch as failed, so onUpdate falls back to the
                // stored values. Clearing loading ends the wait loop at once.
                setFetchFailed(true)
                setLoading(false)
                return null
            }
            // Shares a monitor with the timeout block in onUpdate, so either this block writes
            // results and clears loading, or the timeout marks failure first and this block
            // returns early.
            synchronized(this@WelrorenWidgetSmall) {
                // Once onUpdate has given up waiting, it shows the stored values, so a late answer
                // writes nothing.
                if (!loading) return null
                try {
                    val jsonObject = JSONObject(response)
                    jsonObject.getInt("timezone_offset")
                    val current = jsonObject.getJSONObject("current")
                    val daily = jsonObject.getJSONArray("daily")
                    val currentTime = current.getLong("dt")
                    val sunrise = daily.getJSONObject(0).getLong("sunrise")
                    val sunset = daily.getJSONObject(0).getLong("sunset")
                    // A half-open range uses the first daily entry. With sunrise 1000 and sunset
                    // 5000, dt 4999 is day and dt 5000 is night.
                    daytime = currentTime in sunrise ..< sunset
                    // toInt truncates toward zero: 12.7 becomes 12 and -0.5 becomes 0.
                    val temp = current.getDouble("temp").toInt()
                    temperature = formatTemperature(temp)
                    val weatherArray = current.getJSONArray("weather")
                    val weather = weatherArray.getJSONObject(0)
                    // The condition id drives both getWeatherIcon and getWeatherDescription.
                    weatherCode = weather.getInt("id")
                    setFetchFailed(false)
                } catch (e: Exception) {
                    // A missing key lands here. Fields assigned before it, such as daytime, keep
                    // their new values, while temperature and code are later replaced from
                    // preferences.
                    setFetchFailed(true)
                }
                // Cleared inside the lock so the timeout check cannot see loading true after
                // results are written.
                setLoading(false)
            }
            return response
        }
    }

    fun setDaytime(daytime: Boolean){
        this.daytime = daytime
    }

    fun setTemperature(temperature: String){
        this.temperature = temperature
    }

    fun setWeatherCode(weatherCode: Int){
        this.weatherCode = weatherCode
    }

    fun setFetchFailed(fetchFailed: Boolean){
        this.fetchFailed = fetchFailed
    }

    /**
     * Both flags are volatile, so writes from the task thread are visible to the spinning loop.
     */
    fun setLoading(loading: Boolean){
        this.loading = loading
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ){
        //get widget preferences SharedPreferences
        val sharedPref = context.getSharedPreferences("AppStorage", Context.MODE_PRIVATE)

        //get preferences from system and shared preferences files
        val cityName = sharedPref.getString("widgetCity", context.getString(R.string.City_London)).toString()
        val is24HourFormat = sharedPref.getBoolean("widgetTime24", true)
        latitude = sharedPref.getString("widgetLatitudeStr", "51.51").toString().toDouble()
        longitude = sharedPref.getString("widgetLongitudeStr", "-0.12").toString().toDouble()
        language = sharedPref.getString("widgetLanguage", "eo").toString()
        celsius = sharedPref.getBoolean("widgetCelsius", true)

        //Ŝarĝu welroren-datumojn
        setLoading(true)
        // loading is set before the task starts. Otherwise the loop could read false and skip
        // waiting.
        WeatherFetchTask().execute()
        val startTime = LocalDateTime.now()

        // Spins without sleeping, re-reading the volatile flag on each pass.
        while (loading) {
            val currentTime: LocalDateTime = LocalDateTime.now()
            // Computed from the fixed startTime, so the cutoff stays 9 seconds after the task
            // started no matter how many passes run.
            val limitTime: LocalDateTime = startTime.plusSeconds(9)
            if (currentTime > limitTime) synchronized(this) {
                // Give up after 9 seconds and fall back to the stored values, unless the task
                // has just finished
                if (loading) setFetchFailed(true)
                setLoading(false)
            }
        }

        // On a failed fetch or a timeout the last saved values are shown. With nothing saved, code
        // 0 maps to wi_na and WeatherDesc0.
        if (fetchFailed) {
            // The fallback default matches the field's initial value, so a first run that fails
            // shows the same placeholder.
            temperature = sharedPref.getString("widgetTemp", "-"+ 186.toChar()).toString()
            weatherCode = sharedPref.getInt("widgetWeatherCode", 0)

        } else {
            // Only a successful fetch saves values. daytime is not saved, so the fallback branch
            // cannot restore it.
            val formattedTime = formatTime(is24HourFormat)
            val editor = sharedPref.edit()
            // The timestamp follows the 12- or 24-hour preference read at the start of onUpdate.
            editor.putString("widgetTimestampStr", formattedTime).apply()
            editor.putString("widgetTemp", temperature).apply()
            editor.putInt("widgetWeatherCode", weatherCode).apply()
        }

        for (appWidgetId in appWidgetIds) {
            //Create the RemoteViews object:
            val views = RemoteViews(context.packageName, R.layout.welroren_widget_small)

            //Sekva vico, kiu apliki foliumi la aplikaĵon kiam la sekcio bildo kaj aŭ ĝia bildo estas alklako /
            //The next icon, following to open the application when the section image and/or its image is clicked
            val configIntent = Intent(context, MainActivity::class.java)
            // Every widget id gets the same intent with request code 0, so they share one
            // PendingIntent that opens MainActivity.
            val configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE)
            views.setOnClickPendingIntent(R.id.Widget, configPendingIntent)

            //Sekvas komandoj, kiuj faras funkcii de la programeto atempe /
            //The following commands that make the program function on time
            views.setTextViewText(R.id.cityName, cityName)
            // The icon picks its day or night variant from the daytime field, which only a fetch
            // updates.
            views.setImageViewResource(R.id.image, getWeatherIcon(weatherCode, daytime))
            views.setTextViewText(R.id.temp, temperature)
            // Called once per widget id, and each call sets the default locale to the stored
            // language again.
            views.setTextViewText(R.id.weather, getWeatherDescription(weatherCode, context, language))

            //To update the App Widget, call updateAppWidget on the AppWidgetManager:
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}

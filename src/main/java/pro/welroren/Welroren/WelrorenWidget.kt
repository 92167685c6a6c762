/*
 * Runs a home-screen weather widget: on each update it reads location and display settings,
 * fetches current weather and a five-day forecast over HTTP on a background task, and draws them
 * into every widget instance. onUpdate sets fetching, starts ForecastTask, then polls until the
 * task clears the flag or nine seconds pass. The task parses the JSON while holding the widget's
 * lock and fills the instance fields through the setters. On success onUpdate writes those fields
 * to the AppStorage preferences with a timestamp; on failure it reloads them from the same keys,
 * so the widget shows the values last stored there. The two volatile flags are the only handshake
 * between the threads, and fetching must be true before the task starts.
 */
package pro.welroren.Welroren

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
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
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

class WelrorenWidget : AppWidgetProvider() {
    @Volatile private var fetchFailed:Boolean = false
    /**
     * True from just before the task starts until the task finishes or onUpdate gives up.
     * onUpdate's wait loop spins on it, and the task checks it to decide whether its parsed values
     * are still wanted.
     */
    @Volatile private var fetching: Boolean = false
    /**
     * Formats the current device time for the stored timestamp, e.g. 14:05 in 24-hour mode and
     * 02:05 PM otherwise. Locale.ENGLISH keeps the AM/PM marker in English whatever the default
     * locale is.
     */
    fun formatTime(time24: Boolean): String {
        val timeStamp = Date()
        val format = if (time24) {
            SimpleDateFormat("HH:mm", Locale.ENGLISH)
        } else {
            SimpleDateFormat("hh:mm a", Locale.ENGLISH)
        }
        return format.format(timeStamp)
    }
    /**
     * The defaults for latitude and longitude are replaced from preferences at the start of
     * onUpdate, before the task reads them through getLatitude and getLongitude.
     */
    private var latitude: Double = 51.51
    private var longitude: Double = -0.12
    /**
     * The language only selects which string resources are shown. The request itself always asks
     * for lang=en.
     */
    private var language: String = "eo"
    private var celsius: Boolean = true
    /**
     * Shown as the placeholder when nothing has been fetched or stored yet. formatTemp output uses
     * the same degree sign.
     */
    private var temp: String = "-º"
    /**
     * Code 0 matches no case, so it yields the wi_na icon and the WeatherDesc0 text.
     */
    private var weatherCode: Int = 0
    /**
     * Holds English abbreviations "Mon" to "Sun" produced by the task. The "n/a" default falls
     * through getDayName to "n/a".
     */
    private var forecastDay1: String = "n/a"
    private var forecastDay2: String = "n/a"
    private var forecastDay3: String = "n/a"
    private var forecastDay4: String = "n/a"
    private var forecastDay5: String = "n/a"
    /**
     * Forecast condition ids for the five slots, read by getWeatherIcon with the day variant
     * forced on.
     */
    private var forecastCode1: Int = 0
    private var forecastCode2: Int = 0
    private var forecastCode3: Int = 0
    private var forecastCode4: Int = 0
    private var forecastCode5: Int = 0
    /**
     * Daily highs and lows, already formatted by formatTemp, so onUpdate stores and shows them as
     * plain text.
     */
    private var forecastMax1: String = "-º"
    private var forecastMax2: String = "-º"
    private var forecastMax3: String = "-º"
    private var forecastMax4: String = "-º"
    private var forecastMax5: String = "-º"
    private var forecastMin1: String = "-º"
    private var forecastMin2: String = "-º"
    private var forecastMin3: String = "-º"
    private var forecastMin4: String = "-º"
    private var forecastMin5: String = "-º"
    /**
     * Input is whole Celsius, since the request uses units=metric. Fahrenheit uses integer
     * arithmetic that truncates toward zero: 21 gives 189/5 = 37, plus 32 = 69º; -3 gives -27/5 =
     * -5, plus 32 = 27º.
     */
    fun formatTemp(t: Int): String {
        if (celsius) {
            return "${t}º"
        }
        return "${t * 9 / 5 + 32}º"
    }

    /**
     * An inner class, so it can call the widget's setters and lock on the widget instance.
     * doInBackground runs on a worker thread, while onUpdate waits on the calling thread.
     */
    inner class ForecastTask : AsyncTask<String, Void, String>() {
        private val apiKey = "YOUR_OPENWEATHERMAP_API_KEY"
        override fun doInBackground(vararg urls: String): String? {
            try {
                // The base host can be replaced through the welroren.api system property.
                // exclude=minutely,hourly leaves only the current and daily blocks that are parsed
                // below.
                val url = URL("${System.getProperty("welroren.api", "https://api.openweathermap.org")}/data/3.0/onecall?lat=${getLatitude()}&lon=${getLongitude()}&exclude=minutely,hourly&units=metric&lang=en&appid=${apiKey}")
                // Blocks until the whole body has arrived. A connection or read error throws into
                // the outer catch.
                val result = url.readBytes().toString(Charsets.UTF_8)
                // onUpdate's timeout takes the same monitor, so checking fetching and writing
                // every field happen as one step relative to the timeout.
                synchronized(this@WelrorenWidget) {
                    // Once onUpdate has given up waiting, it shows the stored values, so a late
                    // answer writes nothing.
                    if (!fetching) return null
                    try {
                        val jsonObj = JSONObject(result)
                        // The location's offset from UTC, in seconds. It is added to each daily dt
                        // below.
                        val offset = jsonObj.getInt("timezone_offset").toLong()
                        val current: JSONObject = jsonObj.getJSONObject("current")
                        val daily: JSONArray = jsonObj.getJSONArray("daily")
                        val timeStamp: Long = current.getLong("dt")
                        val sunrise = daily.getJSONObject(0).getLong("sunrise")
                        val sunset = daily.getJSONObject(0).getLong("sunset")
                        // Day means dt falls in [sunrise, sunset) of daily[0]. For example, with
                        // sunrise 1000 and sunset 5000, dt 4999 is day and dt 5000 is night.
                        setDay((timeStamp>=sunrise)&&(timeStamp<sunset))
                        val tempDouble: Double = current.getDouble("temp")
                        // toInt truncates toward zero, so 12.8 becomes 12 and -0.6 becomes 0,
                        // before any Fahrenheit conversion.
                        setTemp(formatTemp(tempDouble.toInt()))
                        val weatherArray: JSONArray = current.getJSONArray("weather")
                        val weather: JSONObject = weatherArray.getJSONObject(0)
                        setWeatherCode(weather.getInt("id"))

                        val today: JSONObject = daily.getJSONObject(0)
                        // daily must have at least five entries. With fewer, getJSONObject throws
                        // and the inner catch marks the fetch as failed.
                        val tomorrow: JSONObject = daily.getJSONObject(1)
                        val after1: JSONObject = daily.getJSONObject(2)
                        val after2: JSONObject = daily.getJSONObject(3)
                        val after3: JSONObject = daily.getJSONObject(4)

                        // Seconds plus offset, times 1000 for Date milliseconds. For example, dt
                        // 86400 with offset 3600 gives 90000000 ms.
                        val todayTime = 1000L * (today.getLong("dt") + offset)
                        val tomorrowTime = 1000L * (tomorrow.getLong("dt") + offset)
                        val after1Time = 1000L * (after1.getLong("dt") + offset)
                        val after2Time = 1000L * (after2.getLong("dt") + offset)
                        val after3Time = 1000L * (after3.getLong("dt") + offset)

                        // "EEE" with Locale.ENGLISH yields "Mon" to "Sun", the only keys getDayName
                        // recognises. Forecast slot 1 comes from daily[0] and slot 5 from daily[4].
                        // The city's offset is already added, so the day is read in UTC, not
                        // again in the device's time zone.
                        val dayFormat = SimpleDateFormat("EEE", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }
                        setForecastDay1(dayFormat.format(Date(todayTime)))
                        setForecastDay2(dayFormat.format(Date(tomorrowTime)))
                        setForecastDay3(dayFormat.format(Date(after1Time)))
                        setForecastDay4(dayFormat.format(Date(after2Time)))
                        setForecastDay5(dayFormat.format(Date(after3Time)))
                        // Each day's condition id comes from the first element of that day's
                        // weather array, like the current id above.
                        setForecastCode1(today.getJSONArray("weather").getJSONObject(0).getInt("id"))
                        setForecastCode2(tomorrow.getJSONArray("weather").getJSONObject(0).getInt("id"))
                        setForecastCode3(after1.getJSONArray("weather").getJSONObject(0).getInt("id"))
                        setForecastCode4(after2.getJSONArray("weather").getJSONObject(0).getInt("id"))
                        setForecastCode5(after3.getJSONArray("weather").getJSONObject(0).getInt("id"))
                        setForecastMax1(formatTemp(today.getJSONObject("temp").getDouble("max").toInt()))
                        setForecastMax2(formatTemp(tomorrow.getJSONObject("temp").getDouble("max").toInt()))
                        setForecastMax3(formatTemp(after1.getJSONObject("temp").getDouble("max").toInt()))
                        setForecastMax4(formatTemp(after2.getJSONObject("temp").getDouble("max").toInt()))
                        setForecastMax5(formatTemp(after3.getJSONObject("temp").getDouble("max").toInt()))
                        setForecastMin1(formatTemp(today.getJSONObject("temp").getDouble("min").toInt()))
                        setForecastMin2(formatTemp(tomorrow.getJSONObject("temp").getDouble("min").toInt()))
                        setForecastMin3(formatTemp(after1.getJSONObject("temp").getDouble("min").toInt()))
                        setForecastMin4(formatTemp(after2.getJSONObject("temp").getDouble("min").toInt()))
                        setForecastMin5(formatTemp(after3.getJSONObject("temp").getDouble("min").toInt()))
                        // Reached only after every field above has parsed.
                        setFetchFailed(false)

                    } catch (e: Exception) {
                        // Fields set before the failing key stay in memory. When fetchFailed is
                        // true, onUpdate reloads the temperature, codes, days and ranges from
                        // storage.
                        setFetchFailed(true)
                    }
                    // Cleared last, inside the lock. The volatile write publishes the field writes
                    // above to onUpdate once its loop sees false.
                    setFetching(false)
                }
                return result

            } catch (e: Exception) {
                // Network or URL errors set both flags, so onUpdate stops waiting at once instead
                // of after nine seconds.
                setFetchFailed(true)
                setFetching(false)
                return null
            }
        }
    }
    /**
     * Maps a condition id to a drawable. The day flag matters only for ids with day and night
     * variants (210, 230–232, the 3xx group, 500, 520, 600 and 800–802). For example, 801 gives
     * wi_day_sunny_overcast by day and wi_night_alt_partly_cloudy by night. Any unlisted id,
     * including 0, gives wi_na.
     */
    fun getWeatherIcon(id:Int, day: Boolean):Int {
        var icon: Int
        when (id) {
            200, 201, 202 -> {
                icon = R.drawable.wi_thunderstorm
            }
            210 -> {
                icon = R.drawable.wi_day_thunderstorm
                if (!day) {
                    icon = R.drawable.wi_night_alt_thunderstorm
                }
            }
            211, 212, 221 -> {
                icon = R.drawable.wi_thunderstorm
            }
            230, 231, 232 -> {
                icon = R.drawable.wi_day_storm_showers
                if (!day) {
                    icon = R.drawable.wi_night_alt_storm_showers
                }
            }
            300, 301, 302, 310, 311, 312, 313, 314, 321 -> {
                icon = R.drawable.wi_day_sprinkle
                if (!day) {
                    icon = R.drawable.wi_night_alt_sprinkle
                }
            }
            500, 520 -> {
                icon = R.drawable.wi_day_rain
                if (!day){
                    icon = R.drawable.wi_night_alt_rain
                }
            }
            501, 502, 503, 504, 521, 522, 531 -> {
                icon = R.drawable.wi_rain
            }
            511 -> {
                icon = R.drawable.wi_sleet
            }
            600 -> {
                icon = R.drawable.wi_day_snow
                if (!day) {
                    icon = R.drawable.wi_night_alt_snow
                }
            }
            601, 602, 620, 621, 622 -> {
                icon = R.drawable.wi_snow
            }
            611, 612, 613, 615, 616 -> {
                icon = R.drawable.wi_sleet
            }
            701, 721, 741 -> {
                icon = R.drawable.wi_fog
            }
            711 -> {
                icon = R.drawable.wi_smoke
            }
            731, 751, 761 -> {
                icon = R.drawable.wi_sandstorm
            }
            762 -> {
                icon = R.drawable.wi_volcano
            }
            771, 781 -> {
                icon = R.drawable.wi_hurricane
            }
            800 -> {
                icon = R.drawable.wi_day_sunny
                if (!day) {
                    icon = R.drawable.wi_night_clear
                }
            }
            801 -> {
                icon = R.drawable.wi_day_sunny_overcast
                if (!day) {
                    icon = R.drawable.wi_night_alt_partly_cloudy
                }
            }
            802 -> {
                icon = R.drawable.wi_day_cloudy
                if (!day) {
                    icon = R.drawable.wi_night_alt_cloudy
                }
            }
            803 -> {
                icon = R.drawable.wi_cloud
            }
            804 -> {
                icon = R.drawable.wi_cloudy
            }
            else -> {icon = R.drawable.wi_na}
        }
        return icon
    }
    /**
     * Switches the context's Resources to the chosen language, then looks up the label for an
     * English day abbreviation. The lookup relies on the task producing exactly "Mon" to "Sun";
     * anything else returns "n/a". The locale change stays on those Resources for later getString
     * calls.
     */
    fun getDayName (dayOfWeek: String, context: Context, language: String): String {
        var dayName = ""
        val resources: Resources = context.resources
        val metrics: DisplayMetrics = resources.displayMetrics
        val configuration: Configuration = resources.configuration
        // The Configuration returned by resources is changed in place and then applied with
        // updateConfiguration.
        configuration.setLocale(Locale(language))
        resources.updateConfiguration(configuration, metrics)
        print(language)
        when (dayOfWeek) {
            "Mon" -> dayName = context.getString(R.string.Mon)
            "Tue" -> dayName = context.getString(R.string.Tue)
            "Wed" -> dayName = context.getString(R.string.Wed)
            "Thu" -> dayName = context.getString(R.string.Thu)
            "Fri" -> dayName = context.getString(R.string.Fri)
            "Sat" -> dayName = context.getString(R.string.Sat)
            "Sun" -> dayName = context.getString(R.string.Sun)
            else -> {
                dayName = "n/a"
            }
        }
        return dayName
    }
    /**
     * Resolves the text for a condition id in the chosen language. Every id listed in
     * getWeatherIcon has its own string here, and any other id falls to WeatherDesc0.
     */
    fun getWeatherDescription(id: Int, context: Context, language: String): String {
        var description: String
        val locale: Locale = Locale(language)
        val metrics: DisplayMetrics = context.resources.displayMetrics
        val configuration: Configuration = context.resources.configuration
        configuration.setLocale(locale)
        // This changes the process-wide default locale. formatTime and the day formatter pass
        // Locale.ENGLISH, so their output, and the keys getDayName matches, stay English.
        Locale.setDefault(locale)
        context.resources.updateConfiguration(configuration, metrics)
        when (id) {
            200 -> description = context.getString(R.string.WeatherDesc200)
            201 -> description = context.getString(R.string.WeatherDesc201)
            202 -> description = context.getString(R.string.WeatherDesc202)
            210 -> description = context.getString(R.string.WeatherDesc210)
            211 -> description = context.getString(R.string.WeatherDesc211)
            212 -> description = context.getString(R.string.WeatherDesc212)
            221 -> description = context.getString(R.string.WeatherDesc221)
            230 -> description = context.getString(R.string.WeatherDesc230)
            231 -> description = context.getString(R.string.WeatherDesc231)
            232 -> description = context.getString(R.string.WeatherDesc232)
            300 -> description = context.getString(R.string.WeatherDesc300)
            301 -> description = context.getString(R.string.WeatherDesc301)
            302 -> description = context.getString(R.string.WeatherDesc302)
            310 -> description = context.getString(R.string.WeatherDesc310)
            311 -> description = context.getString(R.string.WeatherDesc311)
            312 -> description = context.getString(R.string.WeatherDesc312)
            313 -> description = context.getString(R.string.WeatherDesc313)
            314 -> description = context.getString(R.string.WeatherDesc314)

            321 -> description = context.getString(R.string.WeatherDesc321)
            500 -> description = context.getString(R.string.WeatherDesc500)
            501 -> description = context.getString(R.string.WeatherDesc501)
            502 -> description = context.getString(R.string.WeatherDesc502)
            503 -> description = context.getString(R.string.WeatherDesc503)
            504 -> description = context.getString(R.string.WeatherDesc504)
            511 -> description = context.getString(R.string.WeatherDesc511)
            520 -> description = context.getString(R.string.WeatherDesc520)
            521 -> description = context.getString(R.string.WeatherDesc521)
            522 -> description = context.getString(R.string.WeatherDesc522)
            531 -> description = context.getString(R.string.WeatherDesc531)
            600 -> description = context.getString(R.string.WeatherDesc600)
            601 -> description = context.getString(R.string.WeatherDesc601)
            602 -> description = context.getString(R.string.WeatherDesc602)
            611 -> description = context.getString(R.string.WeatherDesc611)
            612 -> description = context.getString(R.string.WeatherDesc612)
            613 -> description = context.getString(R.string.WeatherDesc613)
            615 -> description = context.getString(R.string.WeatherDesc615)
            616 -> description = context.getString(R.string.WeatherDesc616)
            620 -> description = context.getString(R.string.WeatherDesc620)
            621 -> description = context.getString(R.string.WeatherDesc621)
            622 -> description = context.getString(R.string.WeatherDesc622)
            701 -> description = context.getString(R.string.WeatherDesc701)
            711 -> description = context.getString(R.string.WeatherDesc711)
            721 -> description = context.getString(R.string.WeatherDesc721)
            731 -> description = context.getString(R.string.WeatherDesc731)
            741 -> description = context.getString(R.string.WeatherDesc741)
            751 -> description = context.getString(R.string.WeatherDesc751)
            761 -> description = context.getString(R.string.WeatherDesc761)
            762 -> description = context.getString(R.string.WeatherDesc762)
            771 -> description = context.getString(R.string.WeatherDesc771)
            781 -> description = context.getString(R.string.WeatherDesc781)
            800 -> description = context.getString(R.string.WeatherDesc800)
            801 -> description = context.getString(R.string.WeatherDesc801)
            802 -> description = context.getString(R.string.WeatherDesc802)
            803 -> description = context.getString(R.string.WeatherDesc803)
            804 -> description = context.getString(R.string.WeatherDesc804)
            else -> {
                description = context.getString(R.string.WeatherDesc0)
            }
        }
        return description
    }
    /**
     * Set only by the task and never stored. After a failed fetch it keeps this instance's current
     * value, which starts as true.
     */
    private var isDay: Boolean = true
    /**
     * The setters are plain assignments. ForecastTask calls them with the lock held, and onUpdate
     * calls them when restoring from storage.
     */
    fun setTemp(value: String) { temp = value}

    fun setWeatherCode(value: Int) {weatherCode = value}


    fun setFetching(value: Boolean) {fetching = value}


    fun setForecastCode5(value: Int) {forecastCode5 = value}


    fun setForecastCode4(value: Int) {forecastCode4 = value}


    fun setForecastCode3(value: Int) {forecastCode3 = value}


    fun setForecastMin5(value: String) {forecastMin5 = value}


    fun setForecastMin4(value: String) {forecastMin4 = value}


    fun setForecastMin3(value: String) {forecastMin3 = value}


    fun setForecastMin2(value: String) {forecastMin2 = value}


    fun setForecastMin1(value: String) {forecastMin1 = value}


    fun setForecastMax5(value: String) {forecastMax5 = value}


    fun setForecastMax4(value: String) {forecastMax4 = value}


    /**
     * Read on the task's worker thread after onUpdate has assigned the value from preferences.
     */
    fun getLongitude(): Double {
        return longitude
    }

    fun getLatitude(): Double {
        return latitude
    }


    fun setForecastDay5(value: String) {forecastDay5 = value}


    fun setForecastDay4(value: String) {forecastDay4 = value}


    fun setForecastDay3(value: String) {forecastDay3 = value}


    fun setForecastDay2(value: String) {forecastDay2 = value}


    fun setForecastDay1(value: String) {forecastDay1 = value}


    fun setForecastMax3(value: String) {forecastMax3 = value}


    fun setForecastMax2(value: String) {forecastMax2 = value}


    fun setForecastMax1(value: String) {forecastMax1 = value}


    fun setDay(value: Boolean) {isDay = value}


    fun setFetchFailed(value: Boolean) {
        fetchFailed = value
    }

    fun setForecastCode2(value: Int) {
        forecastCode2 = value
    }

    fun setForecastCode1(value: Int) {
        forecastCode1 = value
    }

    /**
     * Runs the whole refresh synchronously: load settings, fetch or time out, store or restore the
     * values, then redraw each widget id with the same data.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // The widget* keys below serve both as settings and as the cache of fetched values. The
        // read branch and the write branch must use identical key names.
        val storage: SharedPreferences = context.getSharedPreferences("AppStorage", Context.MODE_PRIVATE)
        // The city is only a display label. The weather is chosen by the stored coordinates.
        val city: String = storage.getString("widgetCity", context.getString(R.string.City_London)).toString()
        val time24: Boolean = storage.getBoolean("widgetTime24", true)
        // Coordinates are stored as strings and parsed here. A value that is not a number throws
        // NumberFormatException out of onUpdate.
        latitude = storage.getString("widgetLatitudeStr", "51.51").toString().toDouble()
        longitude = storage.getString("widgetLongitudeStr", "-0.12").toString().toDouble()
        language = storage.getString("widgetLanguage", "eo").toString()
        celsius = storage.getBoolean("widgetCelsius", true)
        // This must be set before execute. Otherwise the loop could exit before the task runs, and
        // the task would discard its result as unwanted.
        fetching = true
        ForecastTask().execute()
        val startTime: LocalDateTime = LocalDateTime.now()
        // Wait for the fetch, giving up after 9 seconds
        while (fetching) {
            // Once more than nine seconds have passed since startTime, the next pass takes the
            // lock and ends the wait.
            if (LocalDateTime.now() > startTime.plusSeconds(9)) synchronized(this) {
                // If the task finished just before the lock was taken, fetching is already false
                // and the task's own verdict stands. Otherwise the timeout counts as a failure,
                // and the task will later find fetching false and write nothing.
                if (fetching) fetchFailed = true
                fetching = false
            }
        }
        // On failure the fields are refilled from the cache. Each default matches the field's
        // initial value, so a cache that was never written shows placeholders.
        if (fetchFailed) {

            setTemp(storage.getString("widgetTemp", "-º").toString())
            setWeatherCode(storage.getInt("widgetWeatherCode", 0))
            setForecastDay1(storage.getString("widgetForecastDay1", "n/a").toString())
            setForecastDay2(storage.getString("widgetForecastDay2", "n/a").toString())
            setForecastDay3(storage.getString("widgetForecastDay3", "n/a").toString())
            setForecastDay4(storage.getString("widgetForecastDay4", "n/a").toString())
            setForecastDay5(storage.getString("widgetForecastDay5", "n/a").toString())
            // The forecast codes are cached under widgetWeatherCode1 to 5, the same keys the
            // success branch writes.
            setForecastCode1(storage.getInt("widgetWeatherCode1", 0))
            setForecastCode2(storage.getInt("widgetWeatherCode2", 0))
            setForecastCode3(storage.getInt("widgetWeatherCode3", 0))
            setForecastCode4(storage.getInt("widgetWeatherCode4", 0))
            setForecastCode5(storage.getInt("widgetWeatherCode5", 0))
            setForecastMax1(storage.getString("widgetForecastMax1", "-º").toString())
            setForecastMax2(storage.getString("widgetForecastMax2", "-º").toString())
            setForecastMax3(storage.getString("widgetForecastMax3", "-º").toString())
            setForecastMax4(storage.getString("widgetForecastMax4", "-º").toString())
            setForecastMax5(storage.getString("widgetForecastMax5", "-º").toString())
            setForecastMin1(storage.getString("widgetForecastMin1", "-º").toString())
            setForecastMin2(storage.getString("widgetForecastMin2", "-º").toString())
            setForecastMin3(storage.getString("widgetForecastMin3", "-º").toString())
            setForecastMin4(storage.getString("widgetForecastMin4", "-º").toString())
            setForecastMin5(storage.getString("widgetForecastMin5", "-º").toString())

        }
        else {
            // Written only on success, so the timestamp records the last fetch that parsed, in the
            // chosen 12- or 24-hour form.
            storage.edit().putString("widgetTimestampStr", formatTime(time24)).apply()

            // Each value gets its own editor and apply(), which writes to disk asynchronously.
            storage.edit().putString("widgetTemp", temp).apply()
            storage.edit().putInt("widgetWeatherCode", weatherCode).apply()
            storage.edit().putString("widgetForecastDay1", forecastDay1).apply()
            storage.edit().putString("widgetForecastDay2", forecastDay2).apply()
            storage.edit().putString("widgetForecastDay3", forecastDay3).apply()
            storage.edit().putString("widgetForecastDay4", forecastDay4).apply()
            storage.edit().putString("widgetForecastDay5", forecastDay5).apply()
            storage.edit().putInt("widgetWeatherCode1", forecastCode1).apply()
            storage.edit().putInt("widgetWeatherCode2", forecastCode2).apply()
            storage.edit().putInt("widgetWeatherCode3", forecastCode3).apply()
            storage.edit().putInt("widgetWeatherCode4", forecastCode4).apply()
            storage.edit().putInt("widgetWeatherCode5", forecastCode5).apply()
            storage.edit().putString("widgetForecastMax1", forecastMax1).apply()
            storage.edit().putString("widgetForecastMax2", forecastMax2).apply()
            storage.edit().putString("widgetForecastMax3", forecastMax3).apply()
            storage.edit().putString("widgetForecastMax4", forecastMax4).apply()
            storage.edit().putString("widgetForecastMax5", forecastMax5).apply()
            storage.edit().putString("widgetForecastMin1", forecastMin1).apply()
            storage.edit().putString("widgetForecastMin2", forecastMin2).apply()
            storage.edit().putString("widgetForecastMin3", forecastMin3).apply()
            storage.edit().putString("widgetForecastMin4", forecastMin4).apply()
            storage.edit().putString("widgetForecastMin5", forecastMin5).apply()
        }
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            // A fresh RemoteViews is built for each widget id. All instances show the same fetched
            // data.
            val views = RemoteViews(context.packageName, R.layout.welroren_widget_medium)

            // When user clicks on widget, go to main activity
            val intent = Intent(context, MainActivity::class.java)
            // The intent and request code are the same for every id, so every instance opens
            // MainActivity. Recent Android versions require a mutability flag such as
            // FLAG_IMMUTABLE.
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
            views.setOnClickPendingIntent(R.id.Widget, pendingIntent)

            views.setTextViewText(R.id.cityName, city)


            // Only the current icon follows isDay. The five forecast icons below always pass true
            // and get day variants.
            views.setImageViewResource(R.id.image, getWeatherIcon(weatherCode, isDay))
            views.setTextViewText(R.id.temp, temp)
            // The description and day labels are resolved in the stored language by switching the
            // context's locale before each lookup.
            views.setTextViewText(R.id.weather, getWeatherDescription(weatherCode, context, language))
            views.setTextViewText(R.id.forecast1_day, getDayName(forecastDay1, context, language))
            views.setTextViewText(R.id.forecast2_day, getDayName(forecastDay2, context, language))
            views.setTextViewText(R.id.forecast3_day, getDayName(forecastDay3, context, language))
            views.setTextViewText(R.id.forecast4_day, getDayName(forecastDay4, context, language))
            views.setTextViewText(R.id.forecast5_day, getDayName(forecastDay5, context, language))

            views.setImageViewResource(R.id.forecast1_image, getWeatherIcon(forecastCode1, true))
            views.setImageViewResource(R.id.forecast2_image, getWeatherIcon(forecastCode2, true))
            views.setImageViewResource(R.id.forecast3_image, getWeatherIcon(forecastCode3, true))
            views.setImageViewResource(R.id.forecast4_image, getWeatherIcon(forecastCode4, true))
            views.setImageViewResource(R.id.forecast5_image, getWeatherIcon(forecastCode5, true))

            // The highs and lows are already formatted strings with the degree sign, so they are
            // set without conversion.
            views.setTextViewText(R.id.forecast1_max, forecastMax1)
            views.setTextViewText(R.id.forecast2_max, forecastMax2)
            views.setTextViewText(R.id.forecast3_max, forecastMax3)
            views.setTextViewText(R.id.forecast4_max, forecastMax4)
            views.setTextViewText(R.id.forecast5_max, forecastMax5)
            views.setTextViewText(R.id.forecast1_min, forecastMin1)
            views.setTextViewText(R.id.forecast2_min, forecastMin2)
            views.setTextViewText(R.id.forecast3_min, forecastMin3)
            views.setTextViewText(R.id.forecast4_min, forecastMin4)
            views.setTextViewText(R.id.forecast5_min, forecastMin5)

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

}

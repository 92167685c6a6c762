/*
 * Shows the current temperature, condition and a five-day forecast on a home-screen widget, for a
 * location kept in the "AppStorage" preferences. onUpdate copies the stored settings into fields,
 * starts WeatherTask, then spins until the task clears loading or nine seconds pass. The task
 * fetches a One Call response on a background thread and writes the parsed values through the
 * setters, holding a lock on the provider. On success onUpdate saves those values to preferences;
 * on failure it reloads the last saved ones. Helpers then turn condition ids and English day names
 * into localized text and drawables for each widget id.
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

/**
 * Holds the state of one refresh in instance fields: the settings that onUpdate copies in, and the
 * values the background task parses, which onUpdate then either saves or replaces with saved ones
 * before drawing.
 */
class WelrorenWidgetLight : AppWidgetProvider() {

    /**
     * Shared by the main thread in onUpdate and by WeatherTask's background thread, and volatile
     * so that each sees the other's writes. It is true after a network, parse or timeout failure,
     * and it tells onUpdate to fall back to the saved forecast.
     */
    @Volatile private var failed: Boolean = false
    /**
     * True from just before the task starts until the task finishes or onUpdate times out. The
     * task writes its other fields before clearing this one, so once onUpdate reads false it can
     * read those fields.
     */
    @Volatile private var loading: Boolean = false
    /**
     * Condition ids as found in a response's weather[0].id. The default 0 maps to the undefined
     * description and to the wi_na icon.
     */
    private var weatherCode: Int = 0
    private var forecastCode1: Int = 0
    private var forecastCode2: Int = 0
    private var forecastCode3: Int = 0
    private var forecastCode4: Int = 0
    private var forecastCode5: Int = 0
    /**
     * Default coordinates. onUpdate overwrites both from preferences, which fall back to the same
     * numbers, before the task reads them through getLatitude and getLongitude.
     */
    private var latitude: Double = 51.51
    private var longitude: Double = -0.12
    /**
     * Passed to Locale(...) by the description and day-name helpers; onUpdate sets it from
     * widgetLanguage.
     */
    private var language: String = "eo"
    /**
     * Read by formatTemperature on the background thread, so onUpdate must set it before it
     * executes the task.
     */
    private var celsius: Boolean = true
    /**
     * Decided from the sunrise and sunset of the first daily entry; it picks day or night art for
     * the current condition only.
     */
    private var daylight: Boolean = true
    /**
     * Display strings already formatted by formatTemperature. The "-º" and "n/a" defaults match
     * the fallbacks used when reading preferences.
     */
    private var temp: String = "-º"
    /**
     * English three-letter day names as produced by the task's "EEE" format; localizeDay turns
     * them into the widget language.
     */
    private var forecastDay1: String = "n/a"
    private var forecastDay2: String = "n/a"
    private var forecastDay3: String = "n/a"
    private var forecastDay4: String = "n/a"
    private var forecastDay5: String = "n/a"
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
     * Sets the language on the context's resource configuration and then looks up the string for
     * an English abbreviation, so the same key returns text in that language. Anything outside
     * "Mon".."Sun", including the "n/a" default, returns "n/a". The configuration change stays in
     * effect on the resources after the call.
     */
    fun localizeDay(day: String, context: Context, language: String): String {
        val resources: Resources = context.resources
        val displayMetrics: DisplayMetrics = resources.displayMetrics
        val configuration: Configuration = resources.configuration
        configuration.setLocale(Locale(language))
        resources.updateConfiguration(configuration, displayMetrics)
        return when(day) {
            "Mon" -> context.getString(R.string.Mon)
            "Tue" -> context.getString(R.string.Tue)
            "Wed" -> context.getString(R.string.Wed)
            "Thu" -> context.getString(R.string.Thu)
            "Fri" -> context.getString(R.string.Fri)
            "Sat" -> context.getString(R.string.Sat)
            "Sun" -> context.getString(R.string.Sun)
            else -> "n/a"
        }
    }
    /**
     * Maps a condition id to a string resource after switching both the process-wide default
     * locale and the context's resource configuration to language. onUpdate runs it once for each
     * widget id. Ids not listed, such as 0 when nothing has ever been saved, give WeatherDesc0.
     * Only the numeric id from the response is used, never any text it carries.
     */
    fun getWeatherDescription(id: Int, context: Context, language: String): String {
        var result: String = ""
        val locale: Locale = Locale(language)
        Locale.setDefault(locale)
        val resources: Resources = context.resources
        val displayMetrics: DisplayMetrics = resources.displayMetrics
        val configuration: Configuration = resources.configuration
        configuration.setLocale(locale)
        resources.updateConfiguration(configuration, displayMetrics)
        when (id) {
            // Thunderstorm category
            200 -> { result = context.getString(R.string.WeatherDesc200) }
            201 -> { result = context.getString(R.string.WeatherDesc201) }
            202 -> { result = context.getString(R.string.WeatherDesc202) }
            210 -> { result = context.getString(R.string.WeatherDesc210) }
            211 -> { result = context.getString(R.string.WeatherDesc211) }
            212 -> { result = context.getString(R.string.WeatherDesc212) }
            221 -> { result = context.getString(R.string.WeatherDesc221) }
            230 -> { result = context.getString(R.string.WeatherDesc230) }
            231 -> { result = context.getString(R.string.WeatherDesc231) }
            232 -> { result = context.getString(R.string.WeatherDesc232) }
            // Drizzle category
            300 -> { result = context.getString(R.string.WeatherDesc300) }
            301 -> { result = context.getString(R.string.WeatherDesc301) }
            302 -> { result = context.getString(R.string.WeatherDesc302) }
            310 -> { result = context.getString(R.string.WeatherDesc310) }
            311 -> { result = context.getString(R.string.WeatherDesc311) }
            312 -> { result = context.getString(R.string.WeatherDesc312) }
            313 -> { result = context.getString(R.string.WeatherDesc313) }
            314 -> { result = context.getString(R.string.WeatherDesc314) }
            321 -> { result = context.getString(R.string.WeatherDesc321) }
            // Rain category
            500 -> { result = context.getString(R.string.WeatherDesc500) }
            501 -> { result = context.getString(R.string.WeatherDesc501) }
            502 -> { result = context.getString(R.string.WeatherDesc502) }
            503 -> { result = context.getString(R.string.WeatherDesc503) }
            504 -> { result = context.getString(R.string.WeatherDesc504) }
            511 -> { result = context.getString(R.string.WeatherDesc511) }
            520 -> { result = context.getString(R.string.WeatherDesc520) }
            521 -> { result = context.getString(R.string.WeatherDesc521) }
            522 -> { result = context.getString(R.string.WeatherDesc522) }
            531 -> { result = context.getString(R.string.WeatherDesc531) }
            // Snow category
            600 -> { result = context.getString(R.string.WeatherDesc600) }
            601 -> { result = context.getString(R.string.WeatherDesc601) }
            602 -> { result = context.getString(R.string.WeatherDesc602) }
            611 -> { result = context.getString(R.string.WeatherDesc611) }
            612 -> { result = context.getString(R.string.WeatherDesc612) }
            613 -> { result = context.getString(R.string.WeatherDesc613) }
            615 -> { result = context.getString(R.string.WeatherDesc615) }
            616 -> { result = context.getString(R.string.WeatherDesc616) }
            620 -> { result = context.getString(R.string.WeatherDesc620) }
            621 -> { result = context.getString(R.string.WeatherDesc621) }
            622 -> { result = context.getString(R.string.WeatherDesc622) }
            // Atmosphere category
            701 -> { result = context.getString(R.string.WeatherDesc701) }
            711 -> { result = context.getString(R.string.WeatherDesc711) }
            721 -> { result = context.getString(R.string.WeatherDesc721) }
            731 -> { result = context.getString(R.string.WeatherDesc731) }
            741 -> { result = context.getString(R.string.WeatherDesc741) }
            751 -> { result = context.getString(R.string.WeatherDesc751) }
            761 -> { result = context.getString(R.string.WeatherDesc761) }
            762 -> { result = context.getString(R.string.WeatherDesc762) }
            771 -> { result = context.getString(R.string.WeatherDesc771) }
            781 -> { result = context.getString(R.string.WeatherDesc781) }
            // Clear category
            800 -> { result = context.getString(R.string.WeatherDesc800) }
            // Clouds category
            801 -> { result = context.getString(R.string.WeatherDesc801) }
            802 -> { result = context.getString(R.string.WeatherDesc802) }
            803 -> { result = context.getString(R.string.WeatherDesc803) }
            804 -> { result = context.getString(R.string.WeatherDesc804) }
            // Undefined
            else -> { result = context.getString(R.string.WeatherDesc0) }
        }
        return result
    }
    /**
     * Picks a drawable for a condition id. day matters only for the codes with separate day and
     * night art: 210, 230–232, all drizzle codes, 500, 520, 600, 800, 801 and 802. For example,
     * 210 with day false gives wi_night_alt_thunderstorm, 803 gives wi_cloud either way, and an
     * unknown id gives wi_na.
     */
    fun getWeatherIcon(id: Int, day: Boolean): Int {
        return when (id) {
            // Thunderstorm
            200 -> {R.drawable.wi_thunderstorm}
            201 -> {R.drawable.wi_thunderstorm}
            202 -> {R.drawable.wi_thunderstorm}
            210 -> {
                if(day) {
                    R.drawable.wi_day_thunderstorm
                } else {
                    R.drawable.wi_night_alt_thunderstorm
                }
            }
            211 -> {R.drawable.wi_thunderstorm}
            212 -> {R.drawable.wi_thunderstorm}
            221 -> {R.drawable.wi_thunderstorm}
            230 -> {
                if(day) {
                    R.drawable.wi_day_storm_showers
                } else {
                    R.drawable.wi_night_alt_storm_showers
                }
            }
            231 -> {
                if(day) {
                    R.drawable.wi_day_storm_showers
                } else {
                    R.drawable.wi_night_alt_storm_showers
                }
            }
            232 -> {
                if(day) {
                    R.drawable.wi_day_storm_showers
                } else {
                    R.drawable.wi_night_alt_storm_showers
                }
            }
            // Drizzle
            300 -> {
                if(day) {
                    R.drawable.wi_day_sprinkle
                } else {
                    R.drawable.wi_night_alt_sprinkle
                }
            }
            301 -> {
                if(day) {
                    R.drawable.wi_day_sprinkle
                } else {
                    R.drawable.wi_night_alt_sprinkle
                }
            }
            302 -> {
                if(day) {
                    R.drawable.wi_day_sprinkle
                } else {
                    R.drawable.wi_night_alt_sprinkle
                }
            }
            310 -> {
                if(day) {
                    R.drawable.wi_day_sprinkle
                } else {
                    R.drawable.wi_night_alt_sprinkle
                }
            }
            311 -> {
                if(day) {
                    R.drawable.wi_day_sprinkle
                } else {
                    R.drawable.wi_night_alt_sprinkle
                }
            }
            312 -> {
                if(day) {
                    R.drawable.wi_day_sprinkle
                } else {
                    R.drawable.wi_night_alt_sprinkle
                }
            }
            313 -> {
                if(day) {
                    R.drawable.wi_day_sprinkle
                } else {
                    R.drawable.wi_night_alt_sprinkle
                }
            }
            314 -> {
                if(day) {
                    R.drawable.wi_day_sprinkle
                } else {
                    R.drawable.wi_night_alt_sprinkle
                }
            }
            321 -> {
                if(day) {
                    R.drawable.wi_day_sprinkle
                } else {
                    R.drawable.wi_night_alt_sprinkle
                }
            }
            // Rain
            500 -> {
                if(day) {
                    R.drawable.wi_day_rain
                } else {
                    R.drawable.wi_night_alt_rain
                }
            }
            501 -> {R.drawable.wi_rain}
            502 -> {R.drawable.wi_rain}
            503 -> {R.drawable.wi_rain}
            504 -> {R.drawable.wi_rain}
            // Rain code 511 shares the sleet icon with snow codes 611 to 616.
            511 -> {R.drawable.wi_sleet}
            520 -> {
                if(day) {
                    R.drawable.wi_day_rain
                } else {
                    R.drawable.wi_night_alt_rain
                }
            }
            521 -> {R.drawable.wi_rain}
            522 -> {R.drawable.wi_rain}
            531 -> {R.drawable.wi_rain}
            // Snow
            600 -> {
                if(day) {
                    R.drawable.wi_day_snow
                } else {
                    R.drawable.wi_night_alt_snow
                }
            }
            601 -> {R.drawable.wi_snow}
            602 -> {R.drawable.wi_snow}
            611 -> {R.drawable.wi_sleet}
            612 -> {R.drawable.wi_sleet}
            613 -> {R.drawable.wi_sleet}
            615 -> {R.drawable.wi_sleet}
            616 -> {R.drawable.wi_sleet}
            620 -> {R.drawable.wi_snow}
            621 -> {R.drawable.wi_snow}
            622 -> {R.drawable.wi_snow}
            // Atmosphere
            701 -> {R.drawable.wi_fog}
            711 -> {R.drawable.wi_smoke}
            721 -> {R.drawable.wi_fog}
            731 -> {R.drawable.wi_sandstorm}
            741 -> {R.drawable.wi_fog}
            751 -> {R.drawable.wi_sandstorm}
            761 -> {R.drawable.wi_sandstorm}
            762 -> {R.drawable.wi_volcano}
            771 -> {R.drawable.wi_hurricane}
            781 -> {R.drawable.wi_hurricane}
            // Clear
            800 -> {
                if(day) {
                    R.drawable.wi_day_sunny
                } else {
                    R.drawable.wi_night_clear
                }
            }
            // Clouds
            801 -> {
                if(day) {
                    R.drawable.wi_day_sunny_overcast
                } else {
                    R.drawable.wi_night_alt_partly_cloudy
                }
            }
            802 -> {
                if(day) {
                    R.drawable.wi_day_cloudy
                } else {
                    R.drawable.wi_night_alt_cloudy
                }
            }
            803 -> {R.drawable.wi_cloud}
            804 -> {R.drawable.wi_cloudy}
            // Undefined
            else -> {R.drawable.wi_na}
        }
    }
    /**
     * Turns a whole Celsius value into display text, converting with integer arithmetic when
     * celsius is false. The division truncates toward zero: for 21, 9*21 = 189, 189/5 = 37, and 37
     * + 32 gives "69º"; for -1, -9/5 = -1, and -1 + 32 gives "31º".
     */
    fun formatTemperature(tempC: Int): String {
        var result: String
        if(celsius) {
            result = ("${tempC}º")
        } else {
            val tempF: Int = ((9 * tempC) / 5) + 32
            result = ("${tempF}º")
        }
        return result
    }
    /**
     * Formats the current moment in the device's default time zone. The English locale keeps the
     * AM/PM marker in English. At 14:05, true gives "14:05" and false gives "02:05 PM".
     */
    fun formatTime(use24: Boolean): String {
        val now: Date = Date()
        var sdf: SimpleDateFormat
        if(use24) {
            sdf = SimpleDateFormat("HH:mm", Locale.ENGLISH)
        } else {
            sdf = SimpleDateFormat("hh:mm a", Locale.ENGLISH)
        }
        return sdf.format(now)
    }
    /**
     * Read by WeatherTask on its background thread to build the request URL; it holds whatever
     * onUpdate last parsed from preferences.
     */
    fun getLatitude(): Double {
        return latitude
    }
    fun getLongitude(): Double {
        return longitude
    }
    fun setDaylight(input: Boolean) {
        daylight = input
    }
    /**
     * Called from both threads: by the task on error or success, and by onUpdate when its wait
     * times out.
     */
    fun setFailed(input: Boolean) {
        failed = input
    }
    /**
     * These setters are how the inner WeatherTask writes the parsed response into the provider;
     * each one only assigns its field.
     */
    fun setForecastCode1(input: Int) {
        forecastCode1 = input
    }
    fun setForecastCode2(input: Int) {
        forecastCode2 = input
    }
    fun setForecastCode3(input: Int) {
        forecastCode3 = input
    }
    fun setForecastCode4(input: Int) {
        forecastCode4 = input
    }
    fun setForecastCode5(input: Int) {
        forecastCode5 = input
    }
    fun setForecastDay1(input: String) {
        forecastDay1 = input
    }
    fun setForecastDay2(input: String) {
        forecastDay2 = input
    }
    fun setForecastDay3(input: String) {
        forecastDay3 = input
    }
    fun setForecastDay4(input: String) {
        forecastDay4 = input
    }
    fun setForecastDay5(input: String) {
        forecastDay5 = input
    }
    fun setForecastMax1(input: String) {
        forecastMax1 = input
    }
    fun setForecastMax2(input: String) {
        forecastMax2 = input
    }
    fun setForecastMax3(input: String) {
        forecastMax3 = input
    }
    fun setForecastMax4(input: String) {
        forecastMax4 = input
    }
    fun setForecastMax5(input: String) {
        forecastMax5 = input
    }
    fun setForecastMin1(input: String) {
        forecastMin1 = input
    }
    fun setForecastMin2(input: String) {
        forecastMin2 = input
    }
    fun setForecastMin3(input: String) {
        forecastMin3 = input
    }
    fun setForecastMin4(input: String) {
        forecastMin4 = input
    }
    fun setForecastMin5(input: String) {
        forecastMin5 = input
    }
    /**
     * Clearing loading ends the wait loop in onUpdate, so the task calls this last, after it has
     * written every other field.
     */
    fun setLoading(input: Boolean) {
        loading = input
    }
    fun setTemp(input: String) {
        temp = input
    }
    fun setWeatherCode(input: Int) {
        weatherCode = input
    }

    /**
     * Runs the network request and the parsing off the main thread through AsyncTask. As an inner
     * class it reads the coordinates from, and writes results to, the provider instance that
     * created it.
     */
    inner class WeatherTask : AsyncTask<String, Void, String>() {
        private val apiKey: String = "YOUR_OPENWEATHERMAP_API_KEY"
        /**
         * Returns the raw response text, or null when the request fails or onUpdate has already
         * stopped waiting. A network error sets failed and clears loading at once, which ends
         * onUpdate's wait early so it falls back to stored values.
         */
        override fun doInBackground(vararg params: String?): String? {
            var out: String
            try {
                // The base address comes from the welroren.api system property when that is set,
                // and otherwise from the public OpenWeatherMap host. The query asks for metric
                // units and excludes minutely and hourly data, so formatTemperature always
                // receives Celsius and only current and daily need parsing.
                val callUrl: String = "${System.getProperty("welroren.api", "https://api.openweathermap.org")}/data/3.0/onecall?lat=${getLatitude()}&lon=${getLongitude()}&exclude=minutely,hourly&units=metric&lang=en&appid=$apiKey"
                val url = URL(callUrl)
                // readText blocks until the whole body has been read; any I/O error, including an
                // unreachable host, goes to the catch below.
                out = url.readText()
            }
            catch(e: Exception) {
                setFailed(true)
                setLoading(false)
                return null
            }
            // Locks the same provider instance as the timeout branch in onUpdate. Either the task
            // finishes writing and clears loading, or it finds that onUpdate has already cleared
            // it; the two can't interleave.
            synchronized(this@WelrorenWidgetLight) {
                // Once onUpdate has given up waiting, it shows the stored values, so a late answer
                // writes nothing.
                if (!loading) return null
                try {
                    // A missing key, a wrong type or a short daily array throws JSONException,
                    // which the catch below treats as failure. Fields set before the throw stay
                    // changed, but onUpdate then reloads every display field from preferences, so
                    // a half-parsed answer is never drawn.
                    val json: JSONObject = JSONObject(out)
                    val cityTimezoneOffset: Int = json.getInt("timezone_offset")
                    val liveMeasurements: JSONObject = json.getJSONObject("current")
                    val dailyForecasts: JSONArray = json.getJSONArray("daily")
                    val timestamp: Long = liveMeasurements.getLong("dt")
                    val sunrise: Long = dailyForecasts.getJSONObject(0).getLong("sunrise")
                    val sunset: Long = dailyForecasts.getJSONObject(0).getLong("sunset")
                    // The current time counts as day when sunrise <= dt < sunset, so a dt equal to
                    // sunset counts as night.
                    if(timestamp >= sunrise && timestamp < sunset) {
                        setDaylight(true)
                    } else {
                        setDaylight(false)
                    }
                    // The Celsius reading is truncated toward zero before formatting: 18.9 becomes
                    // "18º", or "64º" in Fahrenheit (9*18 = 162, 162/5 = 32, 32 + 32 = 64).
                    setTemp(formatTemperature(liveMeasurements.getDouble("temp").toInt()))
                    setWeatherCode(liveMeasurements.getJSONArray("weather").getJSONObject(0).getInt("id"))
                    // Entries 0 to 4 of daily; the response must hold at least five of them, or
                    // getJSONObject throws.
                    val day1: JSONObject = dailyForecasts.getJSONObject(0)
                    val day2: JSONObject = dailyForecasts.getJSONObject(1)
                    val day3: JSONObject = dailyForecasts.getJSONObject(2)
                    val day4: JSONObject = dailyForecasts.getJSONObject(3)
                    val day5: JSONObject = dailyForecasts.getJSONObject(4)
                    val forecast1Timestamp: Long = day1.getLong("dt")
                    val forecast2Timestamp: Long = day2.getLong("dt")
                    val forecast3Timestamp: Long = day3.getLong("dt")
                    val forecast4Timestamp: Long = day4.getLong("dt")
                    val forecast5Timestamp: Long = day5.getLong("dt")
                    // dt is in Unix seconds. Adding the city's timezone_offset, also in seconds, and
                    // multiplying by 1000 gives milliseconds for Date. For example, dt 1700000000 with
                    // offset 3600 gives 1700003600000. The ENGLISH locale yields "Mon".."Sun", which
                    // is what localizeDay matches on. As the offset is already added, the day is
                    // read in UTC, not again in the device's time zone.
                    val dayFormat = SimpleDateFormat("EEE", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }
                    setForecastDay1(dayFormat.format(Date((forecast1Timestamp + cityTimezoneOffset) * 1000)))
                    setForecastDay2(dayFormat.format(Date((forecast2Timestamp + cityTimezoneOffset) * 1000)))
                    setForecastDay3(dayFormat.format(Date((forecast3Timestamp + cityTimezoneOffset) * 1000)))
                    setForecastDay4(dayFormat.format(Date((forecast4Timestamp + cityTimezoneOffset) * 1000)))
                    setForecastDay5(dayFormat.format(Date((forecast5Timestamp + cityTimezoneOffset) * 1000)))
                    // Only the first element of each weather array is used, both for the current
                    // condition and for the forecast days.
                    setForecastCode1(day1.getJSONArray("weather").getJSONObject(0).getInt("id"))
                    setForecastCode2(day2.getJSONArray("weather").getJSONObject(0).getInt("id"))
                    setForecastCode3(day3.getJSONArray("weather").getJSONObject(0).getInt("id"))
                    setForecastCode4(day4.getJSONArray("weather").getJSONObject(0).getInt("id"))
                    setForecastCode5(day5.getJSONArray("weather").getJSONObject(0).getInt("id"))
                    // Max and min values go through the same truncation and unit conversion as the
                    // current temperature.
                    setForecastMax1(formatTemperature(day1.getJSONObject("temp").getDouble("max").toInt()))
                    setForecastMax2(formatTemperature(day2.getJSONObject("temp").getDouble("max").toInt()))
                    setForecastMax3(formatTemperature(day3.getJSONObject("temp").getDouble("max").toInt()))
                    setForecastMax4(formatTemperature(day4.getJSONObject("temp").getDouble("max").toInt()))
                    setForecastMax5(formatTemperature(day5.getJSONObject("temp").getDouble("max").toInt()))
                    setForecastMin1(formatTemperature(day1.getJSONObject("temp").getDouble("min").toInt()))
                    setForecastMin2(formatTemperature(day2.getJSONObject("temp").getDouble("min").toInt()))
                    setForecastMin3(formatTemperature(day3.getJSONObject("temp").getDouble("min").toInt()))
                    setForecastMin4(formatTemperature(day4.getJSONObject("temp").getDouble("min").toInt()))
                    setForecastMin5(formatTemperature(day5.getJSONObject("temp").getDouble("min").toInt()))

                    // Reached only when every field above parsed without an exception.
                    setFailed(false)
                }
                catch(e: Exception) {
                    setFailed(true)
                }
                // Cleared inside the lock and after all writes, whether parsing succeeded or not,
                // which releases onUpdate's wait loop.
                setLoading(false)
            }
            return out
        }
    }
    /**
     * Runs a whole refresh synchronously: load settings, fetch, save or restore, then draw. It
     * returns only after the task finishes or the nine-second limit passes, so the field reads
     * below see either fresh values or, after a failure, the saved ones.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The "AppStorage" file holds both the widget settings and the last successful forecast.
        val sharedPreferences: SharedPreferences = context.getSharedPreferences("AppStorage", Context.MODE_PRIVATE)
        // The city name is only displayed. The request itself uses the stored coordinates, whose
        // fallbacks are the same numbers as the field defaults.
        val city: String = sharedPreferences.getString("widgetCity", context.getString(R.string.City_London)).toString()
        val time24: Boolean = sharedPreferences.getBoolean("widgetTime24", true)
        // Replaced by the current time only when this refresh succeeds.
        var timestamp: String = sharedPreferences.getString("widgetTimestampStr", "n/a").toString()
        val latitudeStr: String = sharedPreferences.getString("widgetLatitudeStr", "51.51").toString()
        val longitudeStr: String = sharedPreferences.getString("widgetLongitudeStr", "-0.12").toString()
        val lang: String = sharedPreferences.getString("widgetLanguage", "eo").toString()
        val useCelsius: Boolean = sharedPreferences.getBoolean("widgetCelsius", true)

        latitude = latitudeStr.toDouble()
        longitude = longitudeStr.toDouble()
        language = lang
        celsius = useCelsius

        // loading must be set before the task starts. Otherwise the task's check under the lock
        // could see false and discard its answer, or the loop below could end at once.
        setLoading(true)
        WeatherTask().execute()
        // Wait for the background fetch, giving up after 9 seconds
        val waitStart: LocalDateTime = LocalDateTime.now()
        // Spins on the calling thread and checks the clock on each pass. For example, a wait that
        // starts at 10:00:00 gives up on the first pass after 10:00:09.
        while(loading) {
            // Holds the provider lock. If the task is still running, the refresh counts as failed;
            // if the task finished just before, failed keeps the task's value. Either way loading
            // is cleared, so an answer that arrives later is dropped.
            if(LocalDateTime.now() > waitStart.plusSeconds(9)) synchronized(this) {
                if(loading) setFailed(true)
                setLoading(false)
            }
        }
        // Failure or timeout restores every display field from the last successful refresh. The
        // keys and defaults mirror the writes in the else branch, so a failure before any success
        // shows "-º", "n/a" and code 0, which gives the undefined icon and text.
        if(failed) {
            temp = sharedPreferences.getString("widgetTemp", "-º").toString()
            weatherCode = sharedPreferences.getInt("widgetWeatherCode", 0)
            forecastDay1 = sharedPreferences.getString("widgetForecastDay1", "n/a").toString()
            forecastDay2 = sharedPreferences.getString("widgetForecastDay2", "n/a").toString()
            forecastDay3 = sharedPreferences.getString("widgetForecastDay3", "n/a").toString()
            forecastDay4 = sharedPreferences.getString("widgetForecastDay4", "n/a").toString()
            forecastDay5 = sharedPreferences.getString("widgetForecastDay5", "n/a").toString()
            forecastCode1 = sharedPreferences.getInt("widgetWeatherCode1", 0)
            forecastCode2 = sharedPreferences.getInt("widgetWeatherCode2", 0)
            forecastCode3 = sharedPreferences.getInt("widgetWeatherCode3", 0)
            forecastCode4 = sharedPreferences.getInt("widgetWeatherCode4", 0)
            forecastCode5 = sharedPreferences.getInt("widgetWeatherCode5", 0)
            forecastMax1 = sharedPreferences.getString("widgetForecastMax1", "-º").toString()
            forecastMax2 = sharedPreferences.getString("widgetForecastMax2", "-º").toString()
            forecastMax3 = sharedPreferences.getString("widgetForecastMax3", "-º").toString()
            forecastMax4 = sharedPreferences.getString("widgetForecastMax4", "-º").toString()
            forecastMax5 = sharedPreferences.getString("widgetForecastMax5", "-º").toString()
            forecastMin1 = sharedPreferences.getString("widgetForecastMin1", "-º").toString()
            forecastMin2 = sharedPreferences.getString("widgetForecastMin2", "-º").toString()
            forecastMin3 = sharedPreferences.getString("widgetForecastMin3", "-º").toString()
            forecastMin4 = sharedPreferences.getString("widgetForecastMin4", "-º").toString()
            forecastMin5 = sharedPreferences.getString("widgetForecastMin5", "-º").toString()
        } else {
            // Success stamps the time and stores each value under the key that the failure branch
            // reads. Each put is its own asynchronous apply; the in-memory fields used for drawing
            // below are already set.
            timestamp = formatTime(time24)
            sharedPreferences.edit().putString("widgetTimestampStr", timestamp).apply()

            sharedPreferences.edit().putString("widgetTemp", temp).apply()
            sharedPreferences.edit().putInt("widgetWeatherCode", weatherCode).apply()
            sharedPreferences.edit().putString("widgetForecastDay1", forecastDay1).apply()
            sharedPreferences.edit().putString("widgetForecastDay2", forecastDay2).apply()
            sharedPreferences.edit().putString("widgetForecastDay3", forecastDay3).apply()
            sharedPreferences.edit().putString("widgetForecastDay4", forecastDay4).apply()
            sharedPreferences.edit().putString("widgetForecastDay5", forecastDay5).apply()
            sharedPreferences.edit().putInt("widgetWeatherCode1", forecastCode1).apply()
            sharedPreferences.edit().putInt("widgetWeatherCode2", forecastCode2).apply()
            sharedPreferences.edit().putInt("widgetWeatherCode3", forecastCode3).apply()
            sharedPreferences.edit().putInt("widgetWeatherCode4", forecastCode4).apply()
            sharedPreferences.edit().putInt("widgetWeatherCode5", forecastCode5).apply()
            sharedPreferences.edit().putString("widgetForecastMax1", forecastMax1).apply()
            sharedPreferences.edit().putString("widgetForecastMax2", forecastMax2).apply()
            sharedPreferences.edit().putString("widgetForecastMax3", forecastMax3).apply()
            sharedPreferences.edit().putString("widgetForecastMax4", forecastMax4).apply()
            sharedPreferences.edit().putString("widgetForecastMax5", forecastMax5).apply()
            sharedPreferences.edit().putString("widgetForecastMin1", forecastMin1).apply()
            sharedPreferences.edit().putString("widgetForecastMin2", forecastMin2).apply()
            sharedPreferences.edit().putString("widgetForecastMin3", forecastMin3).apply()
            sharedPreferences.edit().putString("widgetForecastMin4", forecastMin4).apply()
            sharedPreferences.edit().putString("widgetForecastMin5", forecastMin5).apply()
        }
        // Every widget id gets the same view, built from the same fields.
        for(appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.welroren_widget_medium_light)
            val intent = Intent(context, MainActivity::class.java)
            // A tap anywhere on the root view opens MainActivity. Because the request code (0) and
            // the intent are the same, all widget ids share one pending intent.
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)

            views.setOnClickPendingIntent(R.id.Widget, pendingIntent)
            views.setTextViewText(R.id.cityName, city)
            // The current icon follows daylight, while the five forecast icons below always use
            // the day variant.
            views.setImageViewResource(R.id.image, getWeatherIcon(weatherCode, daylight))
            views.setTextViewText(R.id.temp, temp)
            // Each of these helper calls resets the resource locale to language before reading
            // strings, so the text follows the widget setting rather than the device default.
            views.setTextViewText(R.id.weather, getWeatherDescription(weatherCode, context, language))
            views.setTextViewText(R.id.forecast1_day, localizeDay(forecastDay1, context, language))
            views.setTextViewText(R.id.forecast2_day, localizeDay(forecastDay2, context, language))
            views.setTextViewText(R.id.forecast3_day, localizeDay(forecastDay3, context, language))
            views.setTextViewText(R.id.forecast4_day, localizeDay(forecastDay4, context, language))
            views.setTextViewText(R.id.forecast5_day, localizeDay(forecastDay5, context, language))
            views.setImageViewResource(R.id.forecast1_image, getWeatherIcon(forecastCode1, true))
            views.setImageViewResource(R.id.forecast2_image, getWeatherIcon(forecastCode2, true))
            views.setImageViewResource(R.id.forecast3_image, getWeatherIcon(forecastCode3, true))
            views.setImageViewResource(R.id.forecast4_image, getWeatherIcon(forecastCode4, true))
            views.setImageViewResource(R.id.forecast5_image, getWeatherIcon(forecastCode5, true))
            // Max and min strings are shown as stored. After a failure they keep the unit they
            // were formatted in when fetched, even if widgetCelsius has changed since.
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
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}

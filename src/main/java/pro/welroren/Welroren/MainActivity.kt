/*
 * Edits the weather settings that the widgets share in the AppStorage preferences. onCreate fills
 * each field from the stored value or its default. onResume and save show the last-fetch stamp,
 * which this screen only reads. save checks the coordinates, commits all six settings together and
 * then calls onUpdate on each provider for the widgets it has placed.
 */
package pro.welroren.Welroren

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView

/**
 * The app's own screen, opened by a tap on any widget. It writes the settings that the widgets
 * read from "AppStorage" and shows the time of their last good fetch.
 */
class MainActivity : Activity() {
    private lateinit var storage: SharedPreferences
    private lateinit var city: EditText
    private lateinit var latitude: EditText
    private lateinit var longitude: EditText
    private lateinit var language: RadioGroup
    private lateinit var celsius: CheckBox
    private lateinit var time24: CheckBox
    private lateinit var message: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        storage = getSharedPreferences("AppStorage", MODE_PRIVATE)
        city = findViewById(R.id.city)!!
        latitude = findViewById(R.id.latitude)!!
        longitude = findViewById(R.id.longitude)!!
        language = findViewById(R.id.language)!!
        celsius = findViewById(R.id.celsius)!!
        time24 = findViewById(R.id.time24)!!
        message = findViewById(R.id.message)!!
        // Each field shows the stored value, or else the default the widgets use.
        city.setText(storage.getString("widgetCity", getString(R.string.City_London)))
        // Coordinates are stored as the text that was typed, so 51.51 comes back as 51.51 and no
        // double is ever formatted.
        latitude.setText(storage.getString("widgetLatitudeStr", "51.51"))
        longitude.setText(storage.getString("widgetLongitudeStr", "-0.12"))
        // Any stored value other than en shows as Esperanto.
        val english = storage.getString("widgetLanguage", "eo") == "en"
        language.check(if (english) R.id.language_en else R.id.language_eo)
        celsius.isChecked = storage.getBoolean("widgetCelsius", true)
        time24.isChecked = storage.getBoolean("widgetTime24", true)
        findViewById<TextView>(R.id.save)!!.setOnClickListener { save() }
    }

    /**
     * Refreshed on every resume, as widget updates may have changed the stamp while the screen was
     * away.
     */
    override fun onResume() {
        super.onResume()
        showLastFetch()
    }

    private fun showLastFetch() {
        // n/a stays until a fetch has stored a stamp.
        findViewById<TextView>(R.id.lastFetch)!!.text =
            getString(R.string.label_last_fetch, storage.getString("widgetTimestampStr", "n/a"))
    }

    /**
     * Every widget calls toDouble() on the stored latitude and longitude, so text that is not a
     * number is refused here and nothing is saved.
     */
    private fun save() {
        // Trimmed, so spaces around the number are neither rejected nor stored; the city is stored
        // as typed.
        val latitudeStr = latitude.text.toString().trim()
        val longitudeStr = longitude.text.toString().trim()
        if (latitudeStr.toDoubleOrNull() == null || longitudeStr.toDoubleOrNull() == null) {
            message.setText(R.string.error_coordinates)
            return
        }
        val english = language.checkedRadioButtonId == R.id.language_en
        // commit writes every value in one step before it returns, so the onUpdate calls below
        // read the new settings.
        storage.edit()
            .putString("widgetCity", city.text.toString())
            .putString("widgetLatitudeStr", latitudeStr)
            .putString("widgetLongitudeStr", longitudeStr)
            .putString("widgetLanguage", if (english) "en" else "eo")
            .putBoolean("widgetCelsius", celsius.isChecked)
            .putBoolean("widgetTime24", time24.isChecked)
            .commit()
        message.setText(R.string.saved)
        // Each provider updates the widgets it has placed, so the new settings show at once.
        val appWidgetManager = AppWidgetManager.getInstance(this)
        // getAppWidgetIds gives an empty array for a provider with no widgets placed.
        for (provider in listOf(WelrorenWidget(), WelrorenWidgetLight(), WelrorenWidgetSmall(), WelrorenWidgetSmallLight())) {
            provider.onUpdate(this, appWidgetManager, appWidgetManager.getAppWidgetIds(ComponentName(this, provider.javaClass)))
        }
        // Runs after the updates, so a stamp they stored shows at once.
        showLastFetch()
    }
}

/*
 * The app's chosen language, English or Arabic, kept in SharedPreferences. The activity and the
 * radio notification take their resources through localized().
 */
package services.nedal.connect

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object AppLanguage {
    private const val PREFERENCES = "connect_language"
    private const val LANGUAGE = "language"

    fun localized(context: Context): Context {
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale(language(context)))
        return context.createConfigurationContext(configuration)
    }

    /** Flips between English and Arabic; the caller recreates what shows it. */
    fun toggle(context: Context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(LANGUAGE, if (language(context) == "ar") "en" else "ar")
            .apply()
    }

    private fun language(context: Context) =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(LANGUAGE, "en")!!
}

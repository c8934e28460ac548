/*
 * Builds a context whose resources use a requested language, for wrapping an activity or
 * application base context. wrap reads the current locale from the configuration. Only when a
 * non-empty language differs from it does it parse the code into a Locale, make that the process
 * default and write it into the configuration. It then creates a configuration context and wraps
 * it in this class.
 */
package evtalor.nonstop.cam.utils

import android.annotation.TargetApi
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import java.util.Locale

/**
 * ContextWrapper that applies the given language to the context it is wrapping.
 */
class MyContextWrapper(base: Context) : ContextWrapper(base) {

    companion object {
        fun wrap(context: Context, language: String): ContextWrapper {
            Log.d("LanguageDebug", "ContextWrapper.wrap called with language: $language")
            
            var ctx = context
            val config = ctx.resources.configuration
            // Only API levels above N read the first entry of the locale list; N itself and older
            // levels use the deprecated single locale field.
            val sysLocale = if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N) {
                getSystemLocale(config)
            } else {
                getSystemLocaleLegacy(config)
            }
            
            Log.d("LanguageDebug", "System locale: ${sysLocale.language}-${sysLocale.country}")
            Log.d("LanguageDebug", "Target language: $language")
            Log.d("LanguageDebug", "Language needs change: ${language.isNotEmpty() && sysLocale.language != language}")

            // An empty language leaves the configuration unchanged, but a new configuration
            // context is still created below.
            if (language.isNotEmpty() && sysLocale.language != language) {
                val locale = if (language == "zh-TW") {
                    // Handle Traditional Chinese specially
                    Locale.TRADITIONAL_CHINESE // Use TRADITIONAL_CHINESE constant
                } else {
                    // For all other languages, split by '-'
                    val splitted = language.split("-")
                    // For example, "pt-BR" gives Locale("pt", "BR") and "fr" gives Locale("fr"); a
                    // code with three or more parts keeps only the first.
                    when (splitted.size) {
                        1 -> Locale(splitted[0])
                        2 -> Locale(splitted[0], splitted[1])
                        else -> Locale(splitted[0])
                    }
                }

                Log.d("LanguageDebug", "Setting locale to: ${locale.language}-${locale.country}")
                Log.d("LanguageDebug", "Original language code: $language") // Debug original code
                // Sets the JVM-wide default locale, so later locale-sensitive formatting anywhere
                // in the process follows this language too.
                Locale.setDefault(locale);

                setSystemLocale(config, locale)
            }

            ctx = ctx.createConfigurationContext(config)

            Log.d("LanguageDebug", "New context created: ${ctx.resources.configuration.locale}")
            return MyContextWrapper(ctx)
        }

        private fun getSystemLocaleLegacy(config: Configuration): Locale {
            return config.locale
        }

        @RequiresApi(api = Build.VERSION_CODES.N)
        private fun getSystemLocale(config: Configuration): Locale {
            return config.locales[0]
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        private fun setSystemLocale(config: Configuration, locale: Locale) {
            config.setLocale(locale)
        }
    }

}

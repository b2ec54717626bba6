/*
 * Picks the SDK's text language from the device's preferred locales. getCurrentLocaleList keeps
 * only the device locales whose language code matches an available BCLanguage, and
 * getCurrentLanguage maps the first of them back to its enum entry. An empty availableLanguages
 * list makes getFallbackLanguage throw.
 */
package at.privatra.sdk.token

import androidx.core.os.LocaleListCompat
import java.util.Locale

/**
 * A language of the SDK's texts; its name goes to the payment service.
 */
enum class BCLanguage(val locale: Locale) {
    DE(Locale.GERMAN),
    EN(Locale.ENGLISH);

    /** True where the locale has this language. */
    fun compareTo(locale: Locale?): Boolean = this.locale.language == locale?.language
}

internal fun getCurrentLanguage(availableLanguages: List<BCLanguage>): BCLanguage {
    val preferredLocales = getCurrentLocaleList(availableLanguages)
    // Index 0 always exists, because the fallback is added when no device locale matches; for
    // device locales [fr-FR, de-AT] and [DE, EN] the list is [de-AT], so the result is DE.
    val language = preferredLocales[0]
    return availableLanguages.firstOrNull { it.compareTo(language) } ?: getFallbackLanguage(availableLanguages)
}

internal fun getCurrentLocaleList(availableLanguages: List<BCLanguage>): LocaleListCompat {
    val currentLocaleList = ArrayList<Locale>()
    val currentLocale = LocaleListCompat.getDefault()
    (0 until currentLocale.size()).forEach {
        val locale = currentLocale[it]
        val isSupported = availableLanguages.any { it.compareTo(locale) }
        if (isSupported) {
            // Passing compareTo already rules out a null locale, so the assertion cannot fail
            // here.
            currentLocaleList.add(locale!!)
        }
    }

    if (currentLocaleList.isEmpty()) {
        currentLocaleList.add(getFallbackLanguage(availableLanguages).locale)
    }

    return LocaleListCompat.create(*currentLocaleList.toTypedArray<Locale>())
}

private fun getFallbackLanguage(list: List<BCLanguage>): BCLanguage {
    // Prefers EN when it is offered, otherwise the first entry; first() throws
    // NoSuchElementException on an empty list.
    return list.firstOrNull { it == BCLanguage.EN } ?: list.first()
}

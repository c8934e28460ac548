/*
 * Lists the selectable languages, each with a language code, a display name and a country code.
 */
package evtalor.nonstop.cam.enums

/**
 * Map languages
 */
enum class Language(val code: String, val displayName: String, val country: String = "") {
    CHINESE_SIMPLIFIED("zh", "Chinese Simplified", "CN"),
    CHINESE_TRADITIONAL("zh", "Chinese Traditional", "TW"),
    DUTCH("nl", "Dutch", "NL"),
    ENGLISH("en", "English", "US"),
    FRENCH("fr", "French", "FR"),
    GERMAN("de", "German", "DE"),
    ITALIAN("it", "Italian", "IT"),
    JAPANESE("ja", "Japanese", "JP"),
    KOREAN("ko", "Korean", "KR"),
    PORTUGUESE("pt", "Portuguese", "PT"),
    SPANISH("es", "Spanish", "ES");

    companion object {
        fun fromCode(code: String): Language? {
            // Matches on the language code only and returns the first entry in declaration order,
            // so "zh" always gives CHINESE_SIMPLIFIED, never CHINESE_TRADITIONAL; an unknown code
            // gives null.
            return values().find { it.code.equals(code, ignoreCase = true) }
        }
    }
}

package evtalor.nonstop.cam.utils

import android.content.Context

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.LocalDate
import org.joda.time.Weeks

import evtalor.nonstop.cam.R

/**
 * Date and duration formatting helpers built on Joda-Time and the default locale.
 */
object DateTimeUtils {

    /**
     * Format [millis] by predefined long date format of the default locale
     * @param millis [Long] time in milliseconds
     * @return [String] formatted date
     */
    fun getFormattedDateByLocale(millis: Long): String {
        // Falls back to the long locale date, used for future dates and dates a week or more ago.
        return DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
            .format(DateTime(millis).toDate())
    }

    /**
     * Format [dateTime] according to [pattern] and [locale].
     * @param dateTime [DateTime]
     * @param pattern [String]
     * @param locale [Locale]
     * @return [String] formatted date time
     */
    fun getFormattedDate(
        dateTime: DateTime,
        pattern: String,
        locale: Locale = Locale.getDefault()
    ): String {
        return SimpleDateFormat(pattern, locale).format(dateTime.toDate())
    }

    /**
     * @param context [Context]
     * @param millis [Long]
     * @param inLowerCaseIfNotMonths [Boolean] Default: false
     * @return [Context.getString] of [R.string.today] or [R.string.yesterday] or [R.string.var_days_ago]
     * or [getFormattedDateByLocale]
     */
    fun getReadablePastDate(
        context: Context,
        millis: Long,
        inLowerCaseIfNotMonths: Boolean = false
    ): String {
        val today = LocalDate.now()
        // Both sides are LocalDate, so the day count uses calendar days in the default zone, not
        // 24-hour spans.
        val date = LocalDate(millis)

        val days = Days.daysBetween(date, today).days

        // A timestamp in the future gives a negative count and is shown as a plain date.
        if (days < 0)
            return getFormattedDateByLocale(millis)

        return when (days) {
            0 -> {
                context.getString(R.string.today).toLowerCase(inLowerCaseIfNotMonths)!!
            }

            1 -> {
                context.getString(R.string.yesterday).toLowerCase(inLowerCaseIfNotMonths)!!
            }

            else -> {
                // Days 2 to 6 give zero full weeks and read as "N days ago"; from 7 days on the
                // full date is shown.
                val weeks = Weeks.weeksBetween(date, today).weeks
                if (weeks == 0) {
                    //Less than a week days
                    context.getString(R.string.var_days_ago, days)
                } else {
                    getFormattedDateByLocale(millis)
                }
            }
        }
    }

    /**
     * @param toLowerCase [Boolean] default: true
     * @return [this] to lowercase in current locale
     */
    private fun String?.toLowerCase(toLowerCase: Boolean = true): String? {
        // Lowercasing follows the default locale, so results vary by language.
        return if (toLowerCase) this?.lowercase(Locale.getDefault())
        else this
    }

    /**
     * @param duration [Long] Duration in Millis
     * @return [String] formatted as hh:mm:ss, or mm:ss when there are no hours and [showHourAlways] is false
     */
    fun getDurationFromMillis(duration: Long, showHourAlways: Boolean = false): String {
        val hour = getHourFromDuration(duration)
        val minute = getMinuteFromDuration(duration)
        val second = getSecondFromDuration(duration)

        //Hour only if not zero, unless it is always shown
        val hourString = if (showHourAlways || hour > 0) "${Utils.toTwoDigits(hour)}:" else ""
        val minuteString = "${Utils.toTwoDigits(minute)}:"
        val secondString = Utils.toTwoDigits(second)

        return hourString + minuteString + secondString
    }

    /**
     * @param duration [Long] Duration in Millis
     * @return [Int] Hour from [getDurationFromMillis]
     */
    fun getHourFromDuration(duration: Long): Int {
        // Whole hours are not wrapped at 24, so 25 hours renders as "25".
        return TimeUnit.MILLISECONDS.toHours(duration).toInt()
    }

    /**
     * @param duration [Long] Duration in Millis
     * @return [Int] Minute from [getDurationFromMillis]
     */
    fun getMinuteFromDuration(duration: Long): Int {
        return (TimeUnit.MILLISECONDS.toMinutes(duration) % 60).toInt()
    }

/**
 * @param duration [Long] Duration in Millis
 * @return [Int] Second from [getDurationFromMillis]
 */
fun getSecondFromDuration(duration: Long): Int {
    return (TimeUnit.MILLISECONDS.toSeconds(duration) % 60).toInt()
}

}

package evtalor.nonstop.cam.helper

import evtalor.nonstop.cam.utils.toDecimalPoints

/**
 * Data calculator.
 *
 * The data is saved into bytes.
 *
 * Each larger unit is obtained by dividing the smaller one by 1024:
 *  kb = bytes / 1024
 *  mb = kb / 1024
 *  gb = mb / 1024
 * */
class DataCalculator(val bytes: Long) {
    fun toKB(): Double {
        return (bytes / 1024.0)
    }

    fun toMB(): Double {
        return (toKB() / 1024.0)
    }

    fun toGB(): Double {
        return (toMB() / 1024.0)
    }

    /**
     * Picks the largest unit whose value is below 1024, e.g. 1,572,864 bytes gives 1536 KB, so
     * "1.50 MB".
     */
    fun toHumanReadableUnit(): String {
        val kb = toKB()
        if (kb < 1024) return "${kb.toDecimalPoints(2)} KB"
        val mb = toMB()
        if (mb < 1024) return "${mb.toDecimalPoints(2)} MB"
        val gb = toGB()
        return "${gb.toDecimalPoints(2)} GB"
    }
}

package com.obvevia.militarygps.network_cell.utils

import com.obvevia.militarygps.NVApplication
import com.obvevia.militarygps.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The time now: [0] local time, [1] GMT time, [2] local date.
 */
fun getGMTTime(): Array<String> {
    val now = Date()
    val gmt = SimpleDateFormat("HH:mm:ss", Locale.US)
    gmt.timeZone = TimeZone.getTimeZone("GMT")
    return arrayOf(
        SimpleDateFormat("HH:mm:ss", Locale.US).format(now),
        gmt.format(now),
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)
    )
}

/**
 * The mobile country code of a country, by its ISO 3166 two-letter code (upper case), from the
 * table in res/raw/network_cell_country_mcc.csv; 0 for a country not in it.
 */
fun getMCCFromCountryLatLon(countryIso: String): Int {
    NVApplication.getContext().resources.openRawResource(R.raw.network_cell_country_mcc).bufferedReader().useLines { lines ->
        for (line in lines) {
            val row = line.split(",")
            if (row.size == 2 && row[0] == countryIso) return row[1].trim().toInt()
        }
    }
    return 0
}

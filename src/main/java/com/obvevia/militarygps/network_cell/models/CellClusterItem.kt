package com.obvevia.militarygps.network_cell.models

import java.util.Date

/**
 * One cell of the cell-tower service: its radio type (GSM, CDMA, LTE, UMTS), mobile country and
 * network codes, area code, cell id, position, range in metres, number of measurements and the
 * time it was first seen.
 */
data class CellClusterItem(
    val radio: String?,
    val mcc: Int?,
    val net: Int?,
    val area: Int?,
    val cell: Int?,
    val lat: Double?,
    val lon: Double?,
    val range: Int?,
    val samples: Int?,
    val created: Date?
)

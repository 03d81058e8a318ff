package com.obvevia.militarygps.network_cell.ui.cellidmap

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.NoCache
import com.obvevia.militarygps.NVApplication
import com.obvevia.militarygps.network_cell.models.CellClusterItem
import org.json.JSONObject
import java.util.Date
import java.util.Locale
import kotlin.math.cos

/**
 * Reads cells from the cell-tower service: those in the square of the given radius around a point
 * (getInArea) and one cell by its codes (get). The service's address is the preference
 * CELL_SERVER_KEY; its default is the service itself. Each answer replaces the list it belongs to;
 * a failed request or a cell the service does not hold gives an empty list.
 */
class CellIdMapViewModel : ViewModel() {

    companion object {
        const val PREFS_NAME = "NetworkCell"
        const val CELL_SERVER_KEY = "cellServer"
        const val CELL_SERVER = "https://opencellid.org/cell"
        private const val METRES_PER_DEGREE = 111320.0
    }

    private val _towersList = MutableLiveData<List<CellClusterItem>>()
    val towersList: LiveData<List<CellClusterItem>> = _towersList

    private val _cellSearchResult = MutableLiveData<List<CellClusterItem>>()
    val cellSearchResult: LiveData<List<CellClusterItem>> = _cellSearchResult

    private val requestQueue = RequestQueue(NoCache(), BasicNetwork(HurlStack())).apply { start() }

    fun getTowersByLoaction(mcc: Int, lat: Double, lon: Double, radius: Int) {
        val dLat = radius / METRES_PER_DEGREE
        val dLon = radius / (METRES_PER_DEGREE * cos(Math.toRadians(lat)))
        request(
            String.format(
                Locale.US, "%s/getInArea?mcc=%d&BBOX=%f,%f,%f,%f&format=json",
                server(), mcc, lat - dLat, lon - dLon, lat + dLat, lon + dLon
            ), _towersList
        )
    }

    fun cellSearch(mcc: Int, net: Int, area: Int, cell: Int) {
        request(
            String.format(
                Locale.US, "%s/get?mcc=%d&mnc=%d&lac=%d&cellid=%d&format=json",
                server(), mcc, net, area, cell
            ), _cellSearchResult
        )
    }

    private fun server(): String =
        NVApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(CELL_SERVER_KEY, CELL_SERVER)!!

    private fun request(url: String, result: MutableLiveData<List<CellClusterItem>>) {
        val request = JsonObjectRequest(url, null, { response ->
            try {
                result.value = parse(response)
            } catch (e: Exception) {
                NVApplication.firebaseCrashlytics.recordException(e)
                result.value = listOf()
            }
        }, { error ->
            NVApplication.firebaseCrashlytics.recordException(error)
            result.value = listOf()
        })
        requestQueue.add(request)
    }

    /**
     * An area answer holds its cells in "cells"; a cell answer is the cell itself, or an "error".
     */
    private fun parse(response: JSONObject): List<CellClusterItem> {
        if (response.has("error")) return listOf()
        val cells = response.optJSONArray("cells") ?: return listOf(cell(response))
        return (0 until cells.length()).map { cell(cells.getJSONObject(it)) }
    }

    private fun cell(json: JSONObject) = CellClusterItem(
        json.getString("radio"),
        json.getInt("mcc"),
        json.getInt("mnc"),
        json.getInt("lac"),
        json.getInt("cellid"),
        json.getDouble("lat"),
        json.getDouble("lon"),
        json.optInt("range"),
        json.optInt("samples"),
        Date(json.optLong("created") * 1000)
    )

    override fun onCleared() {
        requestQueue.stop()
        super.onCleared()
    }
}

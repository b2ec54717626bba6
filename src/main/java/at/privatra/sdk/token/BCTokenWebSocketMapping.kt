package at.privatra.sdk.token

import org.json.JSONArray

/**
 * Each element must be a JSONArray whose index 1 holds a "meta" object, and entries sort ascending
 * by meta.id, so ids 7, 3 become 3, 7.
 */
internal fun JSONArray.sortByMetaDataId(): JSONArray {
    val jsonObjects = mutableListOf<JSONArray>()
    for (i in 0 until length()) {
        jsonObjects.add(this.getJSONArray(i))
    }
    if (jsonObjects.size > 1) {
        var count = 0L
        // entries without a meta id fall back to a running counter, counted once per entry
        val fallbackIds = jsonObjects.associateWith { count++ }
        jsonObjects.sortBy { jsonObject ->
            val fallbackId = fallbackIds.getValue(jsonObject)
            try { jsonObject.getJSONObject(1).getJSONObject("meta").getLong("id") } catch (e: Exception) { fallbackId }
        }
    }
    return JSONArray(jsonObjects)
}

/*
 * Holds mini app parameters as a raw JSON string plus an overlay flag, and only these two
 * constructor values are parcelled. The init block parses the JSON again for each field and fills
 * the ignored properties, so an instance recreated from a parcel parses them anew.
 */
package at.privatra.sdk.ui.business.models

import android.os.Parcelable

import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

import org.json.JSONObject

/**
 * Mini App params are a JSON object with the keys
 * "ecom_id", "x-success", "x-error", "x-cancel" and "keep_mini_app_open" (0 or 1).
 */
@Parcelize
data class MiniAppData(
    val params: String,
    val isOverlayWebView: Boolean,
) : Parcelable {
    @IgnoredOnParcel
    val code: String
    @IgnoredOnParcel
    val internalKeepMiniAppOpen: Int
    @IgnoredOnParcel
    val xSuccess: String
    @IgnoredOnParcel
    val xError: String
    @IgnoredOnParcel
    val xCancel: String

    init {
        code = getStringParam("ecom_id")
        xSuccess = getStringParam("x-success")
        xError = getStringParam("x-error")
        xCancel = getStringParam("x-cancel")
        internalKeepMiniAppOpen = getIntParam("keep_mini_app_open")
    }

    private fun getIntParam(key: String): Int {
        val params = JSONObject(params)
        return params.optInt(key)
    }

    private fun getStringParam(key: String): String {
        val params = JSONObject(params)
        // getString throws JSONException when a key is missing, so construction fails unless all
        // four string keys exist; optInt above gives 0 instead.
        return params.getString(key)
    }

    val keepMiniAppOpen: Boolean
        get() = internalKeepMiniAppOpen == 1
}

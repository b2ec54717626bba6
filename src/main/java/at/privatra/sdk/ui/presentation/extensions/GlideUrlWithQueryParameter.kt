package at.privatra.sdk.ui.presentation.extensions

import com.bumptech.glide.load.model.GlideUrl

/**
 * Custom class for Glide's load() method to determine the cache key
 * for any URL containing query parameters.
 *
 * Standard implementation would use the entire URL.
 *
 * This implementation bases the cache key on the base URL instead.
 *
 * @param baseUrl URL of the image, without any query parameters
 */
@Suppress("unused")
class GlideUrlWithQueryParameter : GlideUrl {

    /**
     * This is the URL before any query and serves as the cache key, so changing query values reuse
     * one cache entry.
     */
    private val baseUrl: String

    constructor(baseUrl: String, queryParams: Map<String, Any>) : super(
        buildUrl(baseUrl, queryParams)
    ) {
        this.baseUrl = baseUrl
    }

    constructor(baseUrl: String, key: String, value: String) : super(
        buildUrl(baseUrl, key, value)
    ) {
        this.baseUrl = baseUrl
    }

    constructor(baseUrl: String, query: String?) : super(buildUrl(baseUrl, query)) {
        this.baseUrl = baseUrl
    }

    /**
     * "a.png?t=1" and "a.png?t=2" both give the key "a.png".
     */
    override fun getCacheKey(): String {
        return baseUrl
    }

    // The full URL including query parameters
    override fun toString(): String {
        // GlideUrl's own cache key is the full URL, so this returns the requested URL with its
        // query.
        return super.getCacheKey()
    }

    companion object {

        private fun buildUrl(
            baseUrl: String,
            query: String?
        ): String = if (query == null) {
            // A null query leaves the URL unchanged.
            baseUrl
        } else {
            val builder = StringBuilder(baseUrl)
            // Joins with "&" if baseUrl already has a query, else with "?". "a.png" plus "v=2"
            // gives "a.png?v=2", and "a.png?x=1" gives "a.png?x=1&v=2".
            if (builder.toString().contains("?"))
                builder.append("&")
            else
                builder.append("?")
            builder.append(query)
            builder.toString()
        }

        private fun buildUrl(
            baseUrl: String,
            key: String,
            value: String
        ): String {
            val builder = StringBuilder(baseUrl)
            if (builder.toString().contains("?"))
                builder.append("&")
            else
                builder.append("?")
            builder.append(key).append("=").append(value)
            return builder.toString()
        }

        private fun buildUrl(
            baseUrl: String,
            queryParams: Map<String, Any>
        ): String {
            val builder = StringBuilder(baseUrl)
            for ((key, value) in queryParams) {
                // Rechecked on each pass, so the first pair gets "?" and the rest get "&". Map
                // iteration order sets parameter order, and values are appended via toString.
                if (builder.toString().contains("?"))
                    builder.append("&")
                else
                    builder.append("?")
                builder.append(key).append("=").append(value)
            }
            return builder.toString()
        }
    }
}

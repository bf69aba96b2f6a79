package backend

import android.util.Base64
import com.eltenix.analytics.internal.network.IRequestContent

/**
 * A JSON body. Every custom header except X-Id-Encoding goes out Base64-encoded, as that header
 * announces.
 */
class JsonRequestContent(private val json: String, customHeaders: Map<String, String>) : IRequestContent {
    override val contentType: String = "application/json; charset=utf-8"

    override val headers: Map<String, String> = customHeaders.mapValues { (name, value) ->
        if (name == "X-Id-Encoding") value
        else Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }

    override fun body(): ByteArray = json.toByteArray(Charsets.UTF_8)
}

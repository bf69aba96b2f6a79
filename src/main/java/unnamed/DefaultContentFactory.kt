/*
 * Wraps the request JSON in `JsonRequestContent` together with headers built from the identifiers.
 * `DeviceId` and `X-Id-Encoding` are always sent. Each other identifier becomes a header only when
 * it is non-null.
 */
package unnamed

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.network.IRequestContent

import backend.JsonRequestContent

class DefaultContentFactory: ContentFactory {
    override fun createContent(json: String, ids: Identifiers): IRequestContent {
        val customHeaders = mutableMapOf<String, String>()
        customHeaders["DeviceId"] = ids.deviceId
        ids.previousDeviceId?.let {
            customHeaders["PreviousDeviceId"] = it
        }
        ids.userId?.let {
            customHeaders["UserId"] = it
        }
        ids.previousUserId?.let {
            customHeaders["PreviousUserId"] = it
        }
        ids.eltenixId?.let {
            // String templates turn these three values into text, whatever their type in
            // `Identifiers`.
            customHeaders["EltenixId"] = "$it"
        }
        ids.crossPlatformEltenixId?.let {
            customHeaders["CrossPlatformEltenixId"] = "$it"
        }
        ids.eltenixIdTimestamp?.let {
            customHeaders["EltenixIdTimestamp"] = "$it"
        }
        // Added last and unconditionally, with the fixed value `base64`.
        customHeaders["X-Id-Encoding"] = "base64"

        return JsonRequestContent(
            json,
            customHeaders
        )
    }
}

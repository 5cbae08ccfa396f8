package com.evnetia.oynakazan.data.datasource.ably

import okhttp3.RequestBody
import okio.Buffer
import java.io.IOException

@Throws(IOException::class)
fun readBody(requestBody: RequestBody): String {
    if (requestBody.contentLength() in 0L..51250L) {
        try {
            val buffer = Buffer()
            requestBody.writeTo(buffer)
            return buffer.readUtf8()
        } catch (e: Exception) {
            // Ignore since its just parser
        }
    }
    return ""
}

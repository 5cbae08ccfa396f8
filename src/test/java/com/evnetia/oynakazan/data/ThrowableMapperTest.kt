/*
 * Unit-tests the HttpException mapping extensions. mapUnauthorized wraps only 401, mapForbidden
 * handles only 403, and mapHttpError parses the error body for 400 and 500 but leaves 401 alone.
 * When the code does not match, a mapper returns the same instance untouched, and a wrapped result
 * keeps the original exception as its cause.
 */
package com.evnetia.oynakazan.data

import com.evnetia.oynakazan.domain.ApiErrorException
import com.evnetia.oynakazan.domain.MessageErrorException
import com.evnetia.oynakazan.domain.model.ApiErrorModel
import com.google.gson.Gson
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

class ThrowableMapperTest {
    private val gson = Gson()
    private val errorJson = """{"message":"Not allowed","errorCode":"E42"}"""

    /**
     * Builds a real Retrofit error response, so the mappers see a genuine status code and error
     * body; the body defaults to empty for tests that check only the code.
     */
    private fun http(code: Int, body: String = "") =
        HttpException(Response.error<Any>(code, ResponseBody.create(MediaType.parse("application/json"), body)))

    @Test fun unauthorizedWraps401() {
        val e = http(401)
        // The cast is part of the check: if a 401 came back as any other type than
        // MessageErrorException, the test would fail here.
        val mapped = e.mapUnauthorized() as MessageErrorException
        assertSame(e, mapped.cause)
    }

    @Test fun unauthorizedLeavesOtherCodes() {
        val e = http(403)
        assertSame(e, e.mapUnauthorized())
    }

    @Test fun forbiddenReadsErrorBody() {
        val e = http(403, errorJson)
        // The body's message and errorCode fill the two ApiErrorModel fields, in that order.
        val mapped = e.mapForbidden(gson) as ApiErrorException
        assertEquals(ApiErrorModel("Not allowed", "E42"), mapped.apiErrorModel)
        assertSame(e, mapped.cause)
    }

    @Test fun forbiddenLeavesOtherCodes() {
        val e = http(500, errorJson)
        assertSame(e, e.mapForbidden(gson))
    }

    @Test fun httpErrorReadsErrorBody() {
        val mapped = http(400, errorJson).mapHttpError(gson) as ApiErrorException
        assertEquals(ApiErrorModel("Not allowed", "E42"), mapped.apiErrorModel)
    }

    @Test fun httpErrorLeaves401() {
        val e = http(401, errorJson)
        assertSame(e, e.mapHttpError(gson))
    }

    @Test fun httpErrorUnreadableBodyGivesEmptyModel() {
        // A body that is not JSON does not throw; it yields a model with both fields empty.
        val mapped = http(500, "<html>oops</html>").mapHttpError(gson) as ApiErrorException
        assertEquals(ApiErrorModel("", ""), mapped.apiErrorModel)
    }
}

/*
 * Checks ApiClient against an ApiServerStub on the loopback address; each test points
 * ApiClient.serviceUrl at it first and closes it after. The tests cover tokens from
 * MyFirebaseMessagingService.onNewToken, JSON posts, plain GETs and downloads. Each test awaits
 * the suspend call while the main looper runs.
 */
package com.telviro.android.frapapa

import com.telviro.android.frapapa.FrapapaApiClient.ApiClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import stubs.ApiServerStub
import java.io.File

@RunWith(FrapapaTestRunner::class)
class ApiClientTest {
    private val server = ApiServerStub()

    @Before
    fun pointAtTheStub() {
        ApiClient.serviceUrl = server.url
    }

    @After
    fun stop() {
        server.close()
    }

    @Test
    fun newTokenIsStoredAndSentOnlyWithAUsername() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onNewToken("t0")
        // A fixed half-second wait with no condition, so that any post the token might trigger has
        // time to arrive before the empty check.
        idleUntil(500) { false }
        assertEquals("t0", AppSettings.firebaseToken)
        assertTrue(server.pushTokens.isEmpty())

        // With a username kept, the new token is expected to be posted with that username as
        // PhoneNumber, uniqueId as HardwareId and "android" as Os. The server keys the entry by
        // HardwareId.
        AppSettings.username = "2348031234567"
        service.onNewToken("t1")
        assertTrue(idleUntil { server.pushTokens.isNotEmpty() })
        val expected = mapOf("PhoneNumber" to "2348031234567", "Token" to "t1", "HardwareId" to AppSettings.uniqueId, "Os" to "android")
        assertEquals(expected, server.pushTokens[AppSettings.uniqueId])
    }

    @Test
    fun postReturnsTheParsedReplyAndThrowsOnAnErrorReply() {
        val body = """{"PhoneNumber":"1","Token":"t","HardwareId":"h","Os":"android"}"""
        val reply = await { ApiClient.instance.makePostRequest<Map<String, Any>>("pushtoken", body) }
        assertEquals(true, reply["Success"])
        assertThrows(Exception::class.java) {
            // The server answers a body that is not the four-field JSON with 400, and the post
            // must surface that as an exception.
            await { ApiClient.instance.makePostRequest<Map<String, Any>>("pushtoken", "not json") }
        }
    }

    @Test
    fun getReturnsTheBodyOrThrows() {
        server.serve("notes.txt", "hello".toByteArray())
        assertEquals("hello", await { ApiClient.instance.getRequest("notes.txt") })
        server.close()
        // With the server closed, the same GET has nothing to connect to and must throw.
        assertThrows(Exception::class.java) { await { ApiClient.instance.getRequest("notes.txt") } }
    }

    @Test
    fun downloadWritesTheBytesOrThrows() {
        val bytes = byteArrayOf(1, 2, 3, 0, 4)
        server.serve("app.apk", bytes)
        val path = File(RuntimeEnvironment.getApplication().cacheDir, "app.apk").path
        val file = await { ApiClient.instance.downloadFile(server.url + "app.apk", path) }
        assertEquals(path, file.path)
        assertArrayEquals(bytes, file.readBytes())
        // missing.apk was never served, so the server answers 404.
        assertThrows(Exception::class.java) { await { ApiClient.instance.downloadFile(server.url + "missing.apk", path) } }
    }
}

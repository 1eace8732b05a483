/*
 * Drives MainActivity's download, cancel, init and update calls through the Dart helper, then
 * checks answers, events, files and requests. A local HTTP server is started once for the class
 * and answers every path with 200. Paths ending in .mp4 get an ffmpeg-made clip, all others get an
 * HTML page, and each requested path is appended to served, which all tests share. Each test
 * downloads into a fresh temporary folder and awaits answers by running the main looper.
 */
package com.altavo.altavo

import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors

/** The jobs, on files served from 127.0.0.1. The library's init lasts the JVM: update, which replaces its yt-dlp, runs last. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class MainActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()

    companion object {
        // Appended to from the server's pool threads while tests read it, hence a concurrent
        // queue; it is never cleared between tests.
        val served = java.util.concurrent.ConcurrentLinkedQueue<String>()
        lateinit var base: String

        /** Serves a clip that ffmpeg makes (slowly under /slow), and a page offering it at two heights. */
        @BeforeClass
        @JvmStatic
        fun serve() {
            val clip = File.createTempFile("clip", ".mp4")
            // A two-second 320x240 test pattern with a sine track; waitFor blocks so the file is
            // whole before the server starts.
            ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=320x240",
                "-f", "lavfi", "-i", "sine=duration=2", "-shortest", "$clip").start().waitFor()
            // Offers hi.mp4 at 1080p and lo.mp4 at 240p, so a 480 cap should fetch only lo.mp4.
            val page = """<title>Page</title><video><source src="hi.mp4" type="video/mp4" label="1080p">
                <source src="lo.mp4" type="video/mp4" label="240p"></video>""".toByteArray()
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.executor = Executors.newCachedThreadPool()
            server.createContext("/") { exchange ->
                val path = exchange.requestURI.path
                served += path
                val body = if (path.endsWith(".mp4")) clip.readBytes() else page
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { out ->
                    for (at in body.indices step 2000) {
                        out.write(body, at, minOf(2000, body.size - at))
                        if (path.startsWith("/slow")) Thread.sleep(500)
                    }
                }
            }
            server.start()
            base = "http://127.0.0.1:${server.address.port}"
        }
    }

    /**
     * Returns the Answer unawaited; a null maxHeight is still put in the map.
     */
    private fun download(dart: Dart, id: String, url: String, mode: String = "Video", maxHeight: Int? = null) =
        dart.send("download", mapOf("id" to id, "url" to url, "folder" to "${tmp.root}", "mode" to mode, "maxHeight" to maxHeight))

    @Test
    fun a_unknownMethodIsNotImplemented() {
        // Checked without await, so the handler must answer within onMethodCall.
        assertEquals("notImplemented", Dart().send("play").code)
    }

    @Test
    fun cancel_stopsARunningDownloadAndAnswersFalseForUnknownIds() {
        val dart = Dart().apply { listen() }
        val download = download(dart, "slow", "$base/slow.mp4")
        // Waits for a first event, so the cancel hits a running download.
        idleUntil { dart.events.isNotEmpty() }
        assertEquals(true, dart.send("cancel", mapOf("id" to "slow")).await().value)
        assertEquals("DOWNLOAD_ERROR", download.await().code)
        for (id in listOf("other", " ")) {
            assertEquals(false, dart.send("cancel", mapOf("id" to id)).await().value)
        }
    }

    @Test
    fun download_videoKeepsToMaxHeightAndSendsEventsOnTheMainThread() {
        val dart = Dart().apply { listen() }
        val file = File(tmp.root, "Page (1) [page-1].mp4").path
        val answer = download(dart, "v", "$base/page.html", maxHeight = 480).await()
        assertEquals(mapOf("filepath" to file, "title" to "Page (1)"), answer.value)
        assertTrue(File(file).isFile)
        // Holds only while no earlier test fetched hi.mp4, since served keeps every test's
        // requests.
        assertTrue("/lo.mp4" in served && "/hi.mp4" !in served)
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file))
        assertEquals(mapOf("id" to "v", "title" to "Page (1)"), dart.events.first())
        assertTrue(dart.events.drop(1).all { it["id"] == "v" && it["progress"] is Double && it["line"] is String })
        assertEquals(0, dart.eventsOffMain)
    }

    @Test
    fun download_audioSavesMp3AndSendsNoEventsWithoutListener() {
        val dart = Dart().apply { listen() }
        dart.streamHandler.onCancel(null)
        val answer = download(dart, "a", "$base/clip.mp4", mode = "Audio").await()
        assertEquals(mapOf("filepath" to File(tmp.root, "clip [clip].mp3").path, "title" to "clip"), answer.value)
        assertTrue(dart.events.isEmpty())
    }

    @Test
    fun download_rejectsBlankArgumentsAndReportsFailures() {
        val dart = Dart()
        // Missing id, blank url and missing folder each answer BAD_ARGS at once, without await.
        for (args in listOf(mapOf("url" to base, "folder" to "x"), mapOf("id" to "b", "url" to " ", "folder" to "x"),
                mapOf("id" to "b", "url" to base))) {
            assertEquals("BAD_ARGS", dart.send("download", args).code)
        }
        // Nothing listens on port 1, so the connection fails and the job answers DOWNLOAD_ERROR.
        assertEquals("DOWNLOAD_ERROR", download(dart, "m", "http://127.0.0.1:1/closed.mp4").await().code)
    }

    @Test
    fun init_answersUnknownVersionBeforeAnyUpdate() {
        assertEquals("desconocida", Dart().send("init").await().value)
    }

    @Test
    fun update_installsTheStandInsReleaseOnce() {
        val dart = Dart()
        // Before the release server runs, update fails.
        assertEquals("UPDATE_ERROR", dart.send("update").await().code)
        // Runs ReleaseServer as its own JVM from source with the zipapp and keystore, paths
        // resolving against the working directory.
        val releases = ProcessBuilder("${System.getProperty("java.home")}/bin/java", "stubs/ReleaseServer.java",
            "target/aar/library/res/raw/ytdlp", "target/github.p12").start()
        try {
            // Polls until something accepts connections on port 443.
            idleUntil { runCatching { Socket("127.0.0.1", 443).close() }.isSuccess }
            assertEquals(mapOf("status" to "DONE", "version" to "2025.11.12"), dart.send("update").await().value)
            // A second update of the same version reports it as already current.
            val again = dart.send("update").await().value
            assertEquals(mapOf("status" to "ALREADY_UP_TO_DATE", "version" to "2025.11.12"), again)
            assertEquals("2025.11.12", dart.send("init").await().value)
        } finally {
            // In finally so port 443 is freed even when an assertion fails.
            releases.destroy()
        }
    }
}

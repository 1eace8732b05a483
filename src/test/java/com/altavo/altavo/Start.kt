/*
 * Lets JVM tests call MainActivity's channels directly. Dart starts the activity under Robolectric
 * and calls the handlers it registered on the stub messenger. Each call returns an Answer at once,
 * and idleUntil runs the main looper until it is filled. run holds download answers back so later
 * calls, such as a cancel, overlap them.
 */
package com.altavo.altavo

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The start: plays the app's Dart side with the calls in -Dcalls, printing each event and answer. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val dart = Dart().apply { listen { println("event $it") } }
        val downloads = mutableMapOf<Any?, Answer>()
        // Calls split on ';', so -Dcalls="download id=a url=U; cancel id=a" gives two calls; blank
        // pieces are dropped.
        for (call in System.getProperty("calls", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val words = call.split(Regex("\\s+"))
            val args = words.drop(1).associate {
                // Split at the first '=', so a value may itself hold '='; only maxHeight becomes
                // an Int, e.g. maxHeight=480 gives 480.
                val (key, value) = it.split("=", limit = 2)
                key to if (key == "maxHeight") value.toInt() else value
            }
            // A cancel waits until the download that it names has sent an event or answered.
            val download = downloads[args["id"]]
            if (words[0] == "cancel" && download != null) {
                idleUntil { download.done || dart.events.any { it["id"] == args["id"] } }
            }
            val answer = dart.send(words[0], args)
            // Only a download's answer comes after the next calls.
            if (words[0] == "download") downloads[args["id"]] = answer else println("$call -> ${answer.await()}")
        }
        // Printed in the order the downloads were sent; a repeated id keeps only its last answer.
        for ((id, answer) in downloads) println("download $id -> ${answer.await()}")
    }
}

/** The Dart side of a MainActivity that Android has started with the stand-in native folder. */
class Dart {
    val events = mutableListOf<Map<*, *>>()
    var eventsOffMain = 0
    private val messenger: BinaryMessenger

    init {
        // Set before the activity is built, so MainActivity sees stubs/native as its native
        // library folder.
        RuntimeEnvironment.getApplication().applicationInfo.nativeLibraryDir = File("stubs/native").absolutePath
        // By the time setup returns, the activity must have registered both handlers on this
        // messenger.
        messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .flutterEngine.dartExecutor.binaryMessenger
    }

    val streamHandler: EventChannel.StreamHandler
        get() = messenger.getHandler("com.altavo.altavo/ytdlp_events")

    /**
     * Each event must be a Map or the cast throws; events arriving off the main looper are
     * counted.
     */
    fun listen(onEvent: (Any) -> Unit = {}) = streamHandler.onListen(null) { event ->
        if (Looper.myLooper() != Looper.getMainLooper()) eventsOffMain++
        events += event as Map<*, *>
        onEvent(event)
    }

    /**
     * The Answer is done on return only if the handler answered synchronously.
     */
    fun send(method: String, args: Map<String, Any?>? = null) = Answer().also {
        messenger.getHandler<MethodChannel.MethodCallHandler>("com.altavo.altavo/ytdlp")
            .onMethodCall(MethodCall(method, args), it)
    }
}

/** Runs the main looper, where answers and events arrive, until [done] or two minutes pass. */
fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 120_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "no answer in time" }
        // Runs the tasks queued on the main looper so far; the sleep then gives worker threads
        // time.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** One call's answer: a value, or an error code with its message. */
class Answer : MethodChannel.Result {
    var done = false
    var value: Any? = null
    var code: String? = null

    override fun success(result: Any?) {
        value = result
        done = true
    }

    /**
     * The message becomes the value, so toString gives e.g. "BAD_ARGS: message".
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        code = errorCode
        success(errorMessage)
    }

    override fun notImplemented() = error("notImplemented", null, null)

    fun await() = apply { idleUntil { done } }

    override fun toString() = if (code == null) "$value" else "$code: $value"
}

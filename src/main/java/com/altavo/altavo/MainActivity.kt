/*
 * Connects the Flutter UI to yt-dlp and FFmpeg. A method channel takes init, download, update and
 * cancel calls, and an event channel streams per-download title and progress maps back to Dart.
 * Each handler runs its blocking work on a thread pool and posts its reply through the main-looper
 * handler, so channel results and event sinks are only touched on the main thread. Library setup
 * runs lazily, once, behind a shared lock, and every worker call goes through it first. A
 * caller-supplied id tags every event of a download, and cancel uses the same id to stop the
 * process.
 */
package com.altavo.altavo

import android.media.MediaScannerConnection
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLException
import com.yausername.youtubedl_android.YoutubeDLRequest
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : FlutterActivity() {
    private val methodChannelName = "com.altavo.altavo/ytdlp"
    private val eventChannelName = "com.altavo.altavo/ytdlp_events"

    /**
     * A cached pool starts a new thread when none is idle, so several downloads, updates and
     * cancels can run at the same time.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Null whenever no Dart listener is attached, and events sent then are dropped.
     */
    @Volatile
    private var eventSink: EventChannel.EventSink? = null

    /**
     * Read without the lock on the fast path, so it is volatile to make the write inside the lock
     * visible to other worker threads.
     */
    @Volatile
    private var initialized = false
    private val initLock = Any()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, eventChannelName)
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    // Only one sink is kept, so a second listen replaces the first.
                    eventSink = events
                }

                override fun onCancel(arguments: Any?) {
                    eventSink = null
                }
            })

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, methodChannelName)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "init" -> handleInit(result)
                    "download" -> handleDownload(call, result)
                    "update" -> handleUpdate(result)
                    "cancel" -> handleCancel(call, result)
                    else -> result.notImplemented()
                }
            }
    }

    /**
     * Double-checked locking makes concurrent first calls run init only once. The flag is set only
     * after both libraries initialise, so if either throws it stays false and the next call tries
     * again.
     */
    @Throws(YoutubeDLException::class)
    private fun ensureInitialized() {
        if (initialized) return
        synchronized(initLock) {
            if (!initialized) {
                YoutubeDL.getInstance().init(applicationContext)
                FFmpeg.getInstance().init(applicationContext)
                initialized = true
            }
        }
    }

    /**
     * The sink is read when the posted runnable runs, not when it is queued, so an event queued
     * just before cancel is dropped.
     */
    private fun emitEvent(payload: Map<String, Any?>) {
        mainHandler.post {
            eventSink?.success(payload)
        }
    }

    private fun handleInit(result: MethodChannel.Result) {
        executor.execute {
            try {
                ensureInitialized()
                // When the library reports no version, the placeholder text is returned instead of
                // null.
                val version = YoutubeDL.getInstance().version(applicationContext) ?: "desconocida"
                mainHandler.post { result.success(version) }
            } catch (e: Throwable) {
                mainHandler.post {
                    result.error("INIT_ERROR", e.message ?: "Error al inicializar yt-dlp", null)
                }
            }
        }
    }

    private fun handleUpdate(result: MethodChannel.Result) {
        executor.execute {
            try {
                ensureInitialized()
                // A null status is reported as "DONE". The version is read again afterwards so the
                // reply reflects any new binary.
                val updateStatus = YoutubeDL.getInstance().updateYoutubeDL(applicationContext)
                val version = YoutubeDL.getInstance().version(applicationContext) ?: ""
                mainHandler.post {
                    result.success(
                        mapOf(
                            "status" to (updateStatus?.name ?: "DONE"),
                            "version" to version
                        )
                    )
                }
            } catch (e: Throwable) {
                mainHandler.post {
                    result.error("UPDATE_ERROR", e.message ?: "No se pudo actualizar yt-dlp", null)
                }
            }
        }
    }

    /**
     * A missing or blank id answers false right away without using a worker. Any exception while
     * stopping the process is also reported as false.
     */
    private fun handleCancel(call: MethodCall, result: MethodChannel.Result) {
        val id = call.argument<String>("id")
        if (id.isNullOrBlank()) {
            result.success(false)
            return
        }
        executor.execute {
            val killed = try {
                YoutubeDL.getInstance().destroyProcessById(id)
            } catch (_: Exception) {
                false
            }
            mainHandler.post { result.success(killed) }
        }
    }

    private fun handleDownload(call: MethodCall, result: MethodChannel.Result) {
        // Missing arguments default to empty strings. Any mode other than exactly "Audio" takes
        // the video branch, and maxHeight may stay null.
        val id = call.argument<String>("id") ?: ""
        val url = call.argument<String>("url") ?: ""
        val mode = call.argument<String>("mode") ?: "Video"
        val maxHeight = call.argument<Int?>("maxHeight")
        val folder = call.argument<String>("folder") ?: ""

        // Checked before any worker runs, so bad calls fail at once with BAD_ARGS.
        if (id.isBlank() || url.isBlank() || folder.isBlank()) {
            result.error("BAD_ARGS", "Faltan parámetros de descarga", null)
            return
        }

        executor.execute {
            try {
                ensureInitialized()

                val targetDir = File(folder)
                // The result of mkdirs is ignored. If the folder still cannot be created, yt-dlp
                // fails to write and the error reaches the catch below.
                if (!targetDir.exists()) {
                    targetDir.mkdirs()
                }

                val request = YoutubeDLRequest(url)
                request.addOption("--no-playlist")
                request.addOption("--no-mtime") // guarda con fecha de descarga, no del archivo original
                request.addOption("--no-simulate") // --print implica simulación; fuerza la descarga real
                request.addOption("--progress")
                request.addOption("--newline")
                request.addOption("--no-warnings")
                request.addOption("--windows-filenames")
                request.addOption("--retries", "5")
                request.addOption("--concurrent-fragments", "4")
                // The title is cut to at most 120 bytes and the video id is added in brackets, so
                // titles that collide still give distinct names.
                request.addOption("-o", "$folder/%(title).120B [%(id)s].%(ext)s")
                // Marcadores estables para capturar título y ruta real, sin importar idioma.
                request.addOption("--print", "before_dl:ALTAVO_TITLE:%(title)s")
                request.addOption("--print", "after_move:ALTAVO_FILE:%(filepath)s")

                val isAudio = mode == "Audio"
                if (isAudio) {
                    request.addOption("-x")
                    request.addOption("--audio-format", "mp3")
                    request.addOption("--audio-quality", "192K")
                    request.addOption("-f", "bestaudio/best")
                } else {
                    // For maxHeight 720, the format becomes
                    // "bv*[height<=720][ext=mp4]+ba[ext=m4a]/b[height<=720][ext=mp4]/bv*[height<=720]+ba/b[height<=720]/bv*+ba/b".
                    // The last two choices drop the cap, so something still downloads when nothing
                    // fits 720.
                    val heightFilter = if (maxHeight != null) "[height<=${maxHeight}]" else ""
                    val format = "bv*${heightFilter}[ext=mp4]+ba[ext=m4a]/" +
                        "b${heightFilter}[ext=mp4]/" +
                        "bv*${heightFilter}+ba/" +
                        "b${heightFilter}/" +
                        "bv*+ba/b"
                    request.addOption("-f", format)
                    request.addOption("--merge-output-format", "mp4")
                }

                // These are filled from marker lines, first by the live callback and then by the
                // pass over the full output.
                var capturedFile: String? = null
                var capturedTitle: String? = null

                // Each output line is sorted. Marker lines update the captured values and are
                // never sent as progress, and every other line becomes a progress event.
                val response = YoutubeDL.getInstance().execute(request, id) { progress, etaInSeconds, line ->
                    val trimmed = line.trim()
                    if (trimmed.startsWith("ALTAVO_TITLE:")) {
                        val t = trimmed.removePrefix("ALTAVO_TITLE:").trim()
                        // Empty titles and the "NA" placeholder are ignored, and each accepted
                        // title line also sends a title event to Dart.
                        if (t.isNotEmpty() && t != "NA") {
                            capturedTitle = t
                            emitEvent(
                                mapOf(
                                    "id" to id,
                                    "title" to t
                                )
                            )
                        }
                    } else if (trimmed.startsWith("ALTAVO_FILE:")) {
                        val f = trimmed.removePrefix("ALTAVO_FILE:").trim()
                        if (f.isNotEmpty() && f != "NA") {
                            capturedFile = f
                        }
                    } else {
                        // The progress value is sent as a double. The eta and trimmed line are
                        // passed on as given, so Dart can show the raw yt-dlp text.
                        emitEvent(
                            mapOf(
                                "id" to id,
                                "progress" to progress.toDouble(),
                                "eta" to etaInSeconds,
                                "line" to trimmed
                            )
                        )
                    }
                }

                // Repasa la salida completa por si algún marcador no llegó por el callback.
                val combined = response?.out ?: ""
                for (line in combined.lines()) {
                    val trimmed = line.trim()
                    // A title is only taken here if the callback caught none. The file path is
                    // overwritten on every match, so the last marker in the output wins.
                    if (capturedTitle == null && trimmed.startsWith("ALTAVO_TITLE:")) {
                        val t = trimmed.removePrefix("ALTAVO_TITLE:").trim()
                        if (t.isNotEmpty() && t != "NA") capturedTitle = t
                    }
                    if (trimmed.startsWith("ALTAVO_FILE:")) {
                        val f = trimmed.removePrefix("ALTAVO_FILE:").trim()
                        if (f.isNotEmpty() && f != "NA") {
                            capturedFile = f
                            // seguimos sin break para preferir el último
                        }
                    }
                }

                // Notifica al MediaStore para que la app de stock muestre el archivo de inmediato.
                capturedFile?.let { path ->
                    if (path.isNotBlank()) {
                        // The scan runs only when a path was captured. No MIME type or completion
                        // callback is given, and the scan is not awaited before replying.
                        MediaScannerConnection.scanFile(
                            applicationContext,
                            arrayOf(path),
                            null,
                            null
                        )
                    }
                }

                // Either value in the map can be null when its marker never appeared, and the
                // download is still reported as a success.
                mainHandler.post {
                    result.success(
                        mapOf(
                            "filepath" to capturedFile,
                            "title" to capturedTitle
                        )
                    )
                }
            } catch (e: Throwable) {
                val message = e.message ?: "Error al descargar con yt-dlp"
                // The log line includes the requested url, while Dart receives only the message
                // under DOWNLOAD_ERROR.
                Log.e("AltaVo", "yt-dlp download failed for $url: $message", e)
                mainHandler.post {
                    result.error("DOWNLOAD_ERROR", message, null)
                }
            }
        }
    }
}

/*
 * Provides the phone's HTTP calls to a paired PC: a reachability ping, three pairing flows,
 * clipboard text pushes, turbo session start and teardown, and streamed file uploads. Every method
 * first gets a cached OkHttpClient for the PC's SPKI pin, then derives a per-call client with its
 * own timeouts. A non-empty pin selects https and the pinned TLS setup; otherwise plain http is
 * used. The token header is added only when a token is given. Calls block the calling thread, and
 * errors raised inside their try blocks come back as Result.failure.
 */
package com.norrilio.flick.network

import com.norrilio.flick.crypto.KeystoreManager
import com.norrilio.flick.data.ClipboardMode
import com.norrilio.flick.data.PairedPc
import com.norrilio.flick.data.PcOnlineState
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import org.json.JSONObject

object FlickHttpClient {

    /**
     * One base client per normalized pin, shared across threads. The empty key holds the client
     * built without any pinned TLS configuration.
     */
    private val clientCache = ConcurrentHashMap<String, OkHttpClient>()

    /**
     * Drops every cached client, so the next call for any pin builds a new one. pairV2 calls this
     * before it pairs.
     */
    fun clearCache() {
        clientCache.clear()
    }

    private fun getOrCreateClient(pcSpkiPin: String): OkHttpClient {
        // Trimming and lowercasing make " AB12" and "ab12" share one cache entry and one TLS
        // setup.
        val pinKey = pcSpkiPin.trim().lowercase()
        // computeIfAbsent runs the builder at most once per key, even under concurrent calls.
        // Later calls reuse that client and its connection pool.
        return clientCache.computeIfAbsent(pinKey) { pin ->
            val builder = OkHttpClient.Builder()
                .retryOnConnectionFailure(true)

            // When an SPKI pin is present, use a TLS configuration that trusts
            // only the pinned PC certificate key.
            if (pin.isNotEmpty()) {
                try {
                    // Destructures the socket factory and trust manager that OkHttp needs together
                    // for a custom TLS setup.
                    val (sslSocketFactory, trustManager) = KeystoreManager.createTlsConfig(pin)
                    builder.sslSocketFactory(sslSocketFactory, trustManager)
                    // Hostname verification is skipped because the certificate is matched via the pin
                    builder.hostnameVerifier { _, _ -> true }
                } catch (e: Exception) {
                    // If the pinned setup fails, every request fails with its error; none goes out unpinned
                    builder.addInterceptor { throw IOException("Pinned TLS setup failed", e) }
                }
            }
            builder.build()
        }
    }

    /**
     * The defaults of 300 ms to connect and 700 ms to read make checks against an unreachable PC
     * fail quickly. The returned state always has isOnline true; any failure comes back as
     * Result.failure instead.
     */
    fun ping(ip: String, port: Int = 45455, authToken: String? = null, pcSpkiPin: String = "", connectTimeoutMs: Long = 300L, readTimeoutMs: Long = 700L): Result<PcOnlineState> {
        val baseClient = getOrCreateClient(pcSpkiPin)
        // newBuilder shares the base client's connection pool and TLS setup and changes only the
        // timeouts, so the cached client is left untouched.
        val client = baseClient.newBuilder()
            .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
            .build()

        // The scheme follows the raw pin string, while the cache key uses the trimmed one.
        val protocol = if (pcSpkiPin.isNotEmpty()) "https" else "http"
        val reqBuilder = Request.Builder()
            .url("$protocol://$ip:$port/ping")
            .get()
        // Null, empty and whitespace-only tokens all omit the header.
        if (!authToken.isNullOrBlank()) {
            reqBuilder.addHeader("X-Flick-Token", authToken)
        }
        val request = reqBuilder.build()
        // Latency runs from here until the response headers arrive, so it includes connecting and
        // any TLS handshake. For example, a start at 1000 ms and headers at 1042 ms give a pingMs
        // of 42.
        val startMs = System.currentTimeMillis()
        return try {
            client.newCall(request).execute().use { response ->
                val latencyMs = System.currentTimeMillis() - startMs
                if (!response.isSuccessful) {
                    // This return leaves ping itself from inside the lambda; `use` still closes
                    // the response.
                    return Result.failure(Exception("HTTP error ${response.code}"))
                }
                // A missing body is parsed as "{}", so the mode falls back to "SMART_MULTI". A
                // body that is not JSON makes JSONObject throw, and the catch below turns that
                // into a failure.
                val bodyStr = response.body?.string() ?: "{}"
                val json = JSONObject(bodyStr)
                val modeStr = json.optString("clipboard_mode", "SMART_MULTI")
                val mode = ClipboardMode.fromId(modeStr)

                // lastChecked is read after the body is parsed, so it is slightly later than the
                // end of the latency window.
                Result.success(PcOnlineState(
                    isOnline = true,
                    pingMs = latencyMs,
                    clipboardMode = mode,
                    lastChecked = System.currentTimeMillis()
                ))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ─── V2 PAIRING OVER PINNED HTTPS ────────────────────────────────────────────
    fun pairV2(
        ip: String,
        port: Int = 45455,
        pcSpkiPin: String,
        pairSecret: String,
        pcId: String,
        clientId: String,
        clientName: String
    ): Result<PairedPc> {
        // Clearing first means the client used below is built fresh for this pin rather than
        // reused from an earlier setup.
        clearCache() // Purge old HTTP/HTTPS client cache
        
        // 1. Make sure the phone's client keypair exists
        KeystoreManager.ensureClientKeypair(clientId)
        
        // 2. Generate Proof-of-Possession signature over pairSecret
        val proof = KeystoreManager.generateProofOfPossession(pairSecret)

        // Pairing allows 5 s to connect and 10 s to read. The URL below is always https, even if
        // pcSpkiPin is empty.
        val client = getOrCreateClient(pcSpkiPin).newBuilder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()

        // Only the proof derived from pairSecret is sent; the secret itself stays on the phone and
        // is stored in the result.
        val bodyJson = JSONObject().apply {
            put("client_id", clientId)
            put("client_name", clientName)
            put("proof", proof)
        }

        val req = Request.Builder()
            .url("https://$ip:$port/v2/pair")
            .post(bodyJson.toString().toRequestBody("application/json".toMediaTypeOrNull()))
            .build()

        return try {
            // Keypair setup and proof generation above run outside this try, so errors from them
            // propagate to the caller instead of becoming a failure.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    return Result.failure(Exception("Pairing failed (HTTP ${resp.code})"))
                }
                val bodyStr = resp.body?.string() ?: "{}"
                val json = JSONObject(bodyStr)
                // Missing fields fall back to the caller's pcId and a fixed name, so a sparse
                // response still pairs. The token flows below use getString and fail instead.
                val returnedPcId = json.optString("pc_id", pcId)
                val pcName = json.optString("pc_name", "Windows PC")

                // The stored pin is what later calls pass as pcSpkiPin to select https and the
                // pinned client.
                Result.success(PairedPc(
                    pcId = returnedPcId,
                    pcName = pcName,
                    lastKnownIp = ip,
                    port = port,
                    authToken = "", // No token; V2 relies on the SPKI pin
                    lastSeenEpochMs = System.currentTimeMillis(),
                    pcSpkiPin = pcSpkiPin,
                    pairSecret = pairSecret
                ))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Always uses plain http and the unpinned client. The PC must return pc_id, pc_name and token,
     * because getString throws on any absent key and the catch turns that into a failure.
     */
    fun pairWithToken(ip: String, port: Int = 45455, clientId: String, clientName: String, token: String): Result<PairedPc> {
        val client = getOrCreateClient("").newBuilder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build()

        val bodyJson = JSONObject().apply {
            put("client_id", clientId)
            put("client_name", clientName)
            put("token", token)
        }

        val req = Request.Builder()
            .url("http://$ip:$port/pair")
            .post(bodyJson.toString().toRequestBody("application/json".toMediaTypeOrNull()))
            .build()

        return try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    return Result.failure(Exception("Pairing failed with code ${resp.code}"))
                }
                val bodyStr = resp.body?.string() ?: "{}"
                val json = JSONObject(bodyStr)
                val pcId = json.getString("pc_id")
                val pcName = json.getString("pc_name")
                val authToken = json.getString("token")
                Result.success(PairedPc(
                    pcId = pcId, 
                    pcName = pcName, 
                    lastKnownIp = ip, 
                    port = port, 
                    authToken = authToken, 
                    lastSeenEpochMs = System.currentTimeMillis()
                ))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Posts to the same /pair path as pairWithToken but sends pair_code instead of token. The 35 s
     * read timeout gives the PC far longer to answer than the 5 s used by pairWithToken.
     */
    fun requestLanPair(ip: String, port: Int = 45455, clientId: String, clientName: String, pairCode: String): Result<PairedPc> {
        val client = getOrCreateClient("").newBuilder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(35, TimeUnit.SECONDS)
            .build()

        val bodyJson = JSONObject().apply {
            put("client_id", clientId)
            put("client_name", clientName)
            put("pair_code", pairCode)
        }

        val req = Request.Builder()
            .url("http://$ip:$port/pair")
            .post(bodyJson.toString().toRequestBody("application/json".toMediaTypeOrNull()))
            .build()

        return try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // Any non-2xx status ends here; the body is not read.
                    return Result.failure(Exception("Pairing rejected on PC (code ${resp.code})"))
                }
                val bodyStr = resp.body?.string() ?: "{}"
                val json = JSONObject(bodyStr)
                val pcId = json.getString("pc_id")
                val pcName = json.getString("pc_name")
                val authToken = json.getString("token")
                Result.success(PairedPc(
                    pcId = pcId, 
                    pcName = pcName, 
                    lastKnownIp = ip, 
                    port = port, 
                    authToken = authToken, 
                    lastSeenEpochMs = System.currentTimeMillis()
                ))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Sends the text as a UTF-8 plain-text body. Only the status is checked; the response body is
     * ignored.
     */
    fun sendClipboardText(targetIp: String, port: Int = 45455, authToken: String = "", pcSpkiPin: String = "", text: String): Result<Unit> {
        val baseClient = getOrCreateClient(pcSpkiPin)
        val client = baseClient.newBuilder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build()

        val protocol = if (pcSpkiPin.isNotEmpty()) "https" else "http"
        val reqBuilder = Request.Builder()
            .url("$protocol://$targetIp:$port/clipboard")
            .post(text.toRequestBody("text/plain; charset=utf-8".toMediaTypeOrNull()))
        // Unlike ping, which uses isNullOrBlank, this check sends a whitespace-only token.
        if (authToken.isNotEmpty()) {
            reqBuilder.addHeader("X-Flick-Token", authToken)
        }
        val req = reqBuilder.build()

        return try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // No early return is needed here, because the if/else is the value of `use`
                    // and so the function's result.
                    Result.failure(Exception("Clipboard send failed with code ${resp.code}"))
                } else {
                    Result.success(Unit)
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Asks the PC to start turbo mode with the given network credentials.
     *
     * Returns true if the PC responded with status=switching.
     */
    fun initiateTurbo(
        targetIp: String,
        port: Int = 45455,
        authToken: String = "",
        pcSpkiPin: String = "",
        ssid: String,
        key: String,
        sessionId: String
    ): Result<Boolean> {
        // The sub-second timeouts of 900 ms and 1200 ms make a stalled PC fail quickly.
        val baseClient = getOrCreateClient(pcSpkiPin)
        val client = baseClient.newBuilder()
            .connectTimeout(900, TimeUnit.MILLISECONDS)
            .readTimeout(1200, TimeUnit.MILLISECONDS)
            .build()

        val body = JSONObject().apply {
            put("ssid", ssid)
            put("key", key)
            put("session_id", sessionId)
        }
        val protocol = if (pcSpkiPin.isNotEmpty()) "https" else "http"
        val req = Request.Builder()
            .url("$protocol://$targetIp:$port/turbo/initiate")
            .post(body.toString().toRequestBody("application/json".toMediaTypeOrNull()))
            .apply {
                if (authToken.isNotEmpty()) {
                    addHeader("X-Flick-Token", authToken)
                }
            }
            .build()

        return try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    return Result.failure(Exception("Turbo initiate HTTP ${resp.code}"))
                }
                val bodyStr = resp.body?.string() ?: "{}"
                val json = JSONObject(bodyStr)
                val status = json.optString("status", "")
                // A 2xx reply whose status is missing or anything other than "switching" gives
                // success(false), which differs from a failed request.
                Result.success(status == "switching")
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Asks the PC to tear down the given turbo session. */
    fun teardownTurbo(
        targetIp: String,
        port: Int = 45455,
        authToken: String = "",
        pcSpkiPin: String = "",
        sessionId: String
    ): Result<Unit> {
        // Teardown uses even shorter limits, 600 ms to connect and 800 ms to read.
        val baseClient = getOrCreateClient(pcSpkiPin)
        val client = baseClient.newBuilder()
            .connectTimeout(600, TimeUnit.MILLISECONDS)
            .readTimeout(800, TimeUnit.MILLISECONDS)
            .build()

        val body = JSONObject().apply {
            put("session_id", sessionId)
        }
        val protocol = if (pcSpkiPin.isNotEmpty()) "https" else "http"
        val req = Request.Builder()
            .url("$protocol://$targetIp:$port/turbo/teardown")
            .post(body.toString().toRequestBody("application/json".toMediaTypeOrNull()))
            .apply {
                if (authToken.isNotEmpty()) {
                    addHeader("X-Flick-Token", authToken)
                }
            }
            .build()

        // Only the status matters; the response body is never read.
        return try {
            client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) Result.success(Unit)
                else Result.failure(Exception("Turbo teardown HTTP ${resp.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * A write timeout of 0 disables the limit, so a long body is never cut off mid-transfer. The
     * 180 s read timeout covers the PC's reply after it receives the whole body.
     */
    fun uploadStream(
        targetIp: String,
        port: Int = 45455,
        authToken: String = "",
        pcSpkiPin: String = "",
        fileName: String,
        mimeType: String,
        clipboardMode: String = "DEFAULT",
        batchId: String? = null,
        batchIndex: Int = 0,
        batchTotal: Int = 1,
        contentLength: Long = -1L,
        onProgress: ((totalSent: Long, total: Long, speedBps: Long) -> Unit)? = null,
        streamSupplier: () -> InputStream
    ): Result<UploadResult> {
        val baseClient = getOrCreateClient(pcSpkiPin)
        val client = baseClient.newBuilder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(0, TimeUnit.MILLISECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .build()

        // URLEncoder applies form encoding, so "my photo.jpg" becomes "my+photo.jpg". This keeps
        // non-ASCII names valid in a header, and the receiver has to decode it the same way.
        val encodedFileName = URLEncoder.encode(fileName, "UTF-8")
        // The body calls streamSupplier inside writeTo, so every write, including a retry by
        // OkHttp, opens and closes a new stream.
        val streamingBody = object : RequestBody() {
            override fun contentType() = (mimeType.ifEmpty { "application/octet-stream" }).toMediaTypeOrNull()

            // A value of -1 tells OkHttp the length is unknown, and the body is then sent chunked.
            override fun contentLength(): Long = contentLength

            override fun writeTo(sink: BufferedSink) {
                streamSupplier().use { input ->
                    val buffer = ByteArray(512 * 1024)
                    // These counters are local to one writeTo call, so a retried write restarts
                    // progress from zero.
                    var totalSent = 0L
                    var lastSpeedCalcTime = System.currentTimeMillis()
                    var bytesSinceLastCalc = 0L
                    var currentSpeedBps = 0L
                    // Starting at 0 makes the first chunk always report progress.
                    var lastNotifyTime = 0L

                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        sink.write(buffer, 0, read)
                        totalSent += read
                        bytesSinceLastCalc += read

                        val now = System.currentTimeMillis()
                        val timeDiff = now - lastSpeedCalcTime
                        // Speed is recomputed only over windows of at least 150 ms. For example,
                        // 600,000 bytes over 200 ms gives (1000 × 600000) / 200 = 3,000,000 B/s.
                        // Between updates the last value is reported again.
                        if (timeDiff >= 150L) {
                            currentSpeedBps = (1000L * bytesSinceLastCalc) / timeDiff.coerceAtLeast(1L)
                            lastSpeedCalcTime = now
                            bytesSinceLastCalc = 0L
                        }

                        // Report progress at most every 100 ms, and always once everything is sent
                        if (now - lastNotifyTime >= 100L || totalSent == contentLength) {
                            lastNotifyTime = now
                            onProgress?.invoke(totalSent, contentLength, currentSpeedBps)
                        }
                    }
                    // Flushing pushes any bytes still buffered in the sink before `use` closes the
                    // input.
                    sink.flush()
                }
            }
        }

        val protocol = if (pcSpkiPin.isNotEmpty()) "https" else "http"
        val reqBuilder = Request.Builder()
            .url("$protocol://$targetIp:$port/upload")
            .addHeader("X-File-Name", encodedFileName)
            .addHeader("X-Mime-Type", mimeType.ifEmpty { "application/octet-stream" })
            .addHeader("X-Clipboard-Mode", clipboardMode)
            .addHeader("X-Batch-Index", batchIndex.toString())
            .addHeader("X-Batch-Total", batchTotal.toString())
            .post(streamingBody)

        // Batch index and total are always sent, with defaults of 0 and 1; the batch id is added
        // only when it is non-blank.
        if (!batchId.isNullOrBlank()) {
            reqBuilder.addHeader("X-Batch-Id", batchId)
        }

        if (authToken.isNotEmpty()) {
            reqBuilder.addHeader("X-Flick-Token", authToken)
        }

        val req = reqBuilder.build()

        return try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    return Result.failure(Exception("Upload failed with HTTP ${resp.code}"))
                }
                val bodyStr = resp.body?.string() ?: "{}"
                val json = JSONObject(bodyStr)
                // An absent clipboard_formats array gives an empty list rather than a failure.
                val formatsArr = json.optJSONArray("clipboard_formats")
                val formatsList = mutableListOf<String>()
                if (formatsArr != null) {
                    for (i in 0 until formatsArr.length()) {
                        formatsList.add(formatsArr.getString(i))
                    }
                }

                // Absent fields default to an empty saved path and zero for bytes written and
                // elapsed time.
                Result.success(UploadResult(
                    savedPath = json.optString("saved_path"),
                    bytesWritten = json.optLong("bytes_written"),
                    elapsedMs = json.optLong("elapsed_ms"),
                    clipboardFormats = formatsList
                ))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}

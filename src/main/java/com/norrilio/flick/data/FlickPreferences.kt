/*
 * Persists the app's settings in a private SharedPreferences file: a generated client id, three
 * toggles that default to on, a clipboard mode override, the paired-PC list and a capped
 * recent-transfer history. Both lists are stored as JSON array strings. Each mutator reads the
 * whole list, changes it in memory, reserializes every entry and writes the string back with
 * apply, so the disk write happens asynchronously. The active PC is kept as a separate id that
 * save and remove adjust. Transfer thumbnails live in a cache folder that is deleted when the
 * history is cleared.
 */
package com.norrilio.flick.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.io.File
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class FlickPreferences(private val context: Context) {
    /**
     * Backing store for every key below; MODE_PRIVATE limits the file to this app.
     */
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("flick_prefs", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_CLIENT_ID = "client_id"
        private const val KEY_CLIENT_NAME = "client_name"
        private const val KEY_PAIRED_PCS = "paired_pcs_json"
        private const val KEY_ACTIVE_PC_ID = "active_pc_id"
        private const val KEY_CLIPBOARD_MODE = "clipboard_mode_override"
        private const val KEY_HAPTIC_ENABLED = "haptic_feedback_enabled"
        private const val KEY_AUTO_UPDATE_IP = "auto_update_ip_enabled"
        private const val KEY_TURBO_LINK_ENABLED = "turbo_link_enabled"
        private const val KEY_RECENT_TRANSFERS = "recent_transfers_json"
        // Upper bound on stored transfer records, enforced by recordTransfer.
        private const val MAX_TRANSFERS = 20
        // 150 × 1024 × 1024 = 157,286,400 bytes; unlike the keys it is not private, so code
        // outside this class can read it.
        const val TURBO_THRESHOLD_BYTES = 150L * 1024 * 1024
    }

    fun getClientId(): String {
        var id = prefs.getString(KEY_CLIENT_ID, null)
        // The UUID is generated on the first call and stored, so every later call returns the same
        // id; apply updates the in-memory prefs at once, even though the disk write is deferred.
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_CLIENT_ID, id).apply()
        }
        return id
    }

    fun getClientName(): String {
        var name = prefs.getString(KEY_CLIENT_NAME, null)
        // With no stored name, a name is built from the device on every call and never saved, e.g.
        // manufacturer "acme" and model "X1" give "Acme X1".
        if (name == null) {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            val capManufacturer = if (manufacturer.isNotEmpty()) {
                manufacturer.substring(0, 1).uppercase(Locale.ROOT) + manufacturer.substring(1)
            } else {
                // An empty manufacturer is kept as is, so the name starts with a space before the
                // model.
                manufacturer
            }
            name = "$capManufacturer $model"
        }
        return name
    }

    fun getActivePcId(): String? {
        return prefs.getString(KEY_ACTIVE_PC_ID, null)
    }

    fun setActivePcId(id: String?) {
        // Passing null stores null, which SharedPreferences treats as removing the key.
        prefs.edit().putString(KEY_ACTIVE_PC_ID, id).apply()
    }

    fun getClipboardModeOverride(): String {
        // "DEFAULT" stands for no override being set; the elvis operator only covers the nullable
        // platform return type.
        return prefs.getString(KEY_CLIPBOARD_MODE, "DEFAULT") ?: "DEFAULT"
    }

    fun setClipboardModeOverride(mode: String) {
        prefs.edit().putString(KEY_CLIPBOARD_MODE, mode).apply()
    }

    fun isHapticFeedbackEnabled(): Boolean {
        // The haptic, auto-update-IP and turbo-link toggles all read as true until they are
        // explicitly set.
        return prefs.getBoolean(KEY_HAPTIC_ENABLED, true)
    }

    fun setHapticFeedbackEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_HAPTIC_ENABLED, enabled).apply()
    }

    fun isAutoUpdateIpEnabled(): Boolean {
        return prefs.getBoolean(KEY_AUTO_UPDATE_IP, true)
    }

    fun setAutoUpdateIpEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_UPDATE_IP, enabled).apply()
    }

    fun isTurboLinkEnabled(): Boolean {
        return prefs.getBoolean(KEY_TURBO_LINK_ENABLED, true)
    }

    fun setTurboLinkEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_TURBO_LINK_ENABLED, enabled).apply()
    }

    // Paired PCs list operations
    fun getPairedPcs(): List<PairedPc> {
        // A missing key reads as an empty array.
        val jsonStr = prefs.getString(KEY_PAIRED_PCS, "[]") ?: "[]"
        val list = mutableListOf<PairedPc>()
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // pcId, pcName and lastKnownIp are required; other missing fields fall back to
                // defaults, and a missing lastSeenEpochMs becomes the time of reading.
                list.add(
                    PairedPc(
                        pcId = obj.getString("pcId"),
                        pcName = obj.getString("pcName"),
                        lastKnownIp = obj.getString("lastKnownIp"),
                        port = obj.optInt("port", 45455),
                        authToken = obj.optString("authToken", ""),
                        lastSeenEpochMs = obj.optLong("lastSeenEpochMs", System.currentTimeMillis()),
                        pcSpkiPin = obj.optString("pcSpkiPin", ""),
                        pairSecret = obj.optString("pairSecret", "")
                    )
                )
            }
        } catch (e: Exception) {
            // Parse error
        }
        // Parsing stops at the first failure: entries read before the bad one are returned, later
        // ones are dropped, and an unparseable string yields an empty list.
        return list
    }

    fun savePairedPc(pc: PairedPc, setAsActive: Boolean = true) {
        val current = getPairedPcs().toMutableList()
        // A matching pcId is replaced in place, so list order is kept; a new pcId is appended at
        // the end.
        val index = current.indexOfFirst { it.pcId == pc.pcId }
        if (index >= 0) {
            current[index] = pc
        } else {
            current.add(pc)
        }
        // Every field of every entry is rewritten, so the stored array mirrors the whole in-memory
        // list.
        val arr = JSONArray()
        current.forEach { item ->
            arr.put(
                JSONObject().apply {
                    put("pcId", item.pcId)
                    put("pcName", item.pcName)
                    put("lastKnownIp", item.lastKnownIp)
                    put("port", item.port)
                    put("authToken", item.authToken)
                    put("lastSeenEpochMs", item.lastSeenEpochMs)
                    put("pcSpkiPin", item.pcSpkiPin)
                    put("pairSecret", item.pairSecret)
                }
            )
        }
        prefs.edit().putString(KEY_PAIRED_PCS, arr.toString()).apply()
        // The PC becomes active if asked, if nothing is active yet, or if it is already active;
        // saving B with setAsActive=false while A is active leaves A active.
        if (setAsActive || getActivePcId() == null || getActivePcId() == pc.pcId) {
            setActivePcId(pc.pcId)
        }
    }

    fun removePairedPc(pcId: String) {
        // Every entry with this id is dropped; an unknown id leaves the list as it was, but the
        // list is still rewritten.
        val current = getPairedPcs().filter { it.pcId != pcId }
        val arr = JSONArray()
        current.forEach { item ->
            arr.put(
                JSONObject().apply {
                    put("pcId", item.pcId)
                    put("pcName", item.pcName)
                    put("lastKnownIp", item.lastKnownIp)
                    put("port", item.port)
                    put("authToken", item.authToken)
                    put("lastSeenEpochMs", item.lastSeenEpochMs)
                    put("pcSpkiPin", item.pcSpkiPin)
                    put("pairSecret", item.pairSecret)
                }
            )
        }
        prefs.edit().putString(KEY_PAIRED_PCS, arr.toString()).apply()
        // If the removed PC was active, the first remaining PC takes over; when none remain, null
        // clears the key.
        if (getActivePcId() == pcId) {
            setActivePcId(current.firstOrNull()?.pcId)
        }
    }

    fun getActivePc(): PairedPc? {
        val list = getPairedPcs()
        val activeId = getActivePcId()
        // An active id that matches no entry, or a missing one, falls back to the first paired PC;
        // the result is null only when the list is empty.
        return list.find { it.pcId == activeId } ?: list.firstOrNull()
    }

    fun updateLastKnownIp(pcId: String, newIp: String) {
        val pcs = getPairedPcs().toMutableList()
        val idx = pcs.indexOfFirst { it.pcId == pcId }
        // An unknown pcId changes nothing; otherwise only the address and lastSeenEpochMs change,
        // and the active PC stays as it was.
        if (idx >= 0) {
            val old = pcs[idx]
            pcs[idx] = old.copy(lastKnownIp = newIp, lastSeenEpochMs = System.currentTimeMillis())

            val arr = JSONArray()
            pcs.forEach { p ->
                arr.put(
                    JSONObject().apply {
                        put("pcId", p.pcId)
                        put("pcName", p.pcName)
                        put("lastKnownIp", p.lastKnownIp)
                        put("port", p.port)
                        put("authToken", p.authToken)
                        put("lastSeenEpochMs", p.lastSeenEpochMs)
                        put("pcSpkiPin", p.pcSpkiPin)
                        put("pairSecret", p.pairSecret)
                    }
                )
            }
            prefs.edit().putString(KEY_PAIRED_PCS, arr.toString()).apply()
        }
    }

    // --- Recent transfers ---

    fun getRecentTransfers(): List<TransferRecord> {
        // The history uses the same JSON-array layout and the same stop-at-first-failure parsing
        // as the paired-PC list.
        val jsonStr = prefs.getString(KEY_RECENT_TRANSFERS, "[]") ?: "[]"
        val list = mutableListOf<TransferRecord>()
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // An empty thumbnailPath string is read back as null, matching how recordTransfer
                // stores a null path as "".
                list.add(
                    TransferRecord(
                        id = obj.getString("id"),
                        fileName = obj.getString("fileName"),
                        mimeType = obj.getString("mimeType"),
                        bytes = obj.getLong("bytes"),
                        elapsedMs = obj.getLong("elapsedMs"),
                        success = obj.getBoolean("success"),
                        timestamp = obj.optLong("timestamp", System.currentTimeMillis()),
                        thumbnailPath = obj.optString("thumbnailPath", "").ifEmpty { null }
                    )
                )
            }
        } catch (e: Exception) {
            // Parse error
        }
        return list
    }

    fun recordTransfer(record: TransferRecord) {
        val current = getRecentTransfers().toMutableList()
        // Records are kept newest first: inserting at index 0 and trimming the tail caps the list
        // at MAX_TRANSFERS, so a 21st record pushes out the oldest.
        current.add(0, record)
        if (current.size > MAX_TRANSFERS) {
            current.removeAt(current.size - 1)
        }
        val arr = JSONArray()
        current.forEach { item ->
            arr.put(
                JSONObject().apply {
                    put("id", item.id)
                    put("fileName", item.fileName)
                    put("mimeType", item.mimeType)
                    put("bytes", item.bytes)
                    put("elapsedMs", item.elapsedMs)
                    put("success", item.success)
                    put("timestamp", item.timestamp)
                    put("thumbnailPath", item.thumbnailPath ?: "")
                }
            )
        }
        prefs.edit().putString(KEY_RECENT_TRANSFERS, arr.toString()).apply()
    }

    fun clearRecentTransfers() {
        // The history is cleared before the thumbnails are touched, and any exception while
        // deleting files is swallowed, so the history stays cleared either way.
        prefs.edit().putString(KEY_RECENT_TRANSFERS, "[]").apply()
        // Clean up thumbnails
        try {
            // The whole thumbnails cache folder is removed, including any files that no record
            // refers to.
            val thumbDir = File(context.cacheDir, "thumbnails")
            if (thumbDir.exists()) {
                thumbDir.deleteRecursively()
            }
        } catch (_: Exception) {}
    }
}

/*
 * Exercises the shared `prefs` directly, without any UI. It covers how paired PCs and the active
 * id are saved, replaced and removed; how a raw stored list with a bad entry is read back; the cap
 * and order of recent transfers; and how ClipboardMode ids are parsed.
 */
package com.norrilio.flick

import android.content.Context
import com.norrilio.flick.data.ClipboardMode
import com.norrilio.flick.data.PairedPc
import com.norrilio.flick.data.TransferRecord
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stored paired PCs and recent transfers, and clipboard mode ids. */
@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    /**
     * Every field is set, so equality after read-back shows each one survives storage. b leaves
     * everything past its address at the defaults.
     */
    private val a = PairedPc("a", "Desk", "host-a", 5000, "tok", 42L, "pin", "secret")
    private val b = PairedPc("b", "Laptop", "host-b")

    @Test
    fun pairedPcsReadBackAsWrittenAndTheActiveOneFollowsTheRules() {
        prefs.savePairedPc(a)
        // The first save made a active. b is added without taking over.
        prefs.savePairedPc(b, setAsActive = false)
        assertEquals(listOf(a, b), prefs.getPairedPcs())
        assertEquals("a", prefs.getActivePcId())

        val renamed = a.copy(pcName = "Desk 2")
        prefs.savePairedPc(renamed, setAsActive = false) // replaced in place; the active one stays active
        assertEquals(listOf(renamed, b), prefs.getPairedPcs())
        assertEquals("a", prefs.getActivePcId())

        prefs.removePairedPc("a") // the active one goes: the first remaining takes over
        assertEquals("b", prefs.getActivePcId())
        prefs.removePairedPc("b")
        assertNull(prefs.getActivePcId())
        prefs.savePairedPc(a, setAsActive = false) // none active: the saved one becomes active
        assertEquals("a", prefs.getActivePcId())
    }

    @Test
    fun theFirstIncompletePairedPcEndsTheList() {
        // Writes raw JSON straight into flick_prefs under paired_pcs_json, going around
        // savePairedPc. The entry lacking lastKnownIp stops the read, so the complete third entry
        // is lost too.
        val complete = JSONObject().put("pcId", "x").put("pcName", "X").put("lastKnownIp", "host-x")
        val incomplete = JSONObject().put("pcId", "y").put("pcName", "Y")
        appContext.getSharedPreferences("flick_prefs", Context.MODE_PRIVATE).edit()
            .putString("paired_pcs_json", JSONArray().put(complete).put(incomplete).put(complete).toString()).commit()
        assertEquals(listOf("x"), prefs.getPairedPcs().map { it.pcId })
        // The stored entry has no port, so 45455 is filled in.
        assertEquals(45455, prefs.getPairedPcs().single().port)
    }

    @Test
    fun recentTransfersAreNewestFirstAndAtMost20() {
        (1..21).forEach { prefs.recordTransfer(TransferRecord(fileName = "f$it", mimeType = "text/plain", bytes = 1, elapsedMs = 1, success = true)) }
        // 21 records against a cap of 20: the oldest, f1, is dropped, and the newest comes first.
        val names = prefs.getRecentTransfers().map { it.fileName }
        assertEquals(20, names.size)
        assertEquals("f21", names.first())
        assertEquals("f2", names.last())
    }

    @Test
    fun clipboardModeIdsIgnoreCaseAndFallBackToSmartMulti() {
        // Ids match regardless of case.
        assertEquals(ClipboardMode.FORCE_PATH, ClipboardMode.fromId("force_path"))
        // An id that names no mode gives SMART_MULTI instead of failing.
        assertEquals(ClipboardMode.SMART_MULTI, ClipboardMode.fromId("DEFAULT"))
    }
}

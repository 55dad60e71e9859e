/*
 * Lists the clipboard delivery modes, each with a stable id string plus a display title and
 * subtitle.
 */
package com.norrilio.flick.data

enum class ClipboardMode(val id: String, val title: String, val subtitle: String) {
    SMART_MULTI("SMART_MULTI", "Smart Multi", "File + Path + Bitmap"),
    FORCE_PATH("FORCE_PATH", "Force Path", "Plain text file path only"),
    FORCE_IMAGE("FORCE_IMAGE", "Force Image", "Bitmap + File (no path text)"),
    FORCE_FILE("FORCE_FILE", "Force File", "Explorer CF_HDROP only");

    companion object {
        fun fromId(id: String): ClipboardMode {
            // Matching ignores case, so "force_path" gives FORCE_PATH, and any unknown id, such as
            // "DEFAULT", falls back to SMART_MULTI.
            return entries.find { it.id.equals(id, ignoreCase = true) } ?: SMART_MULTI
        }
    }
}

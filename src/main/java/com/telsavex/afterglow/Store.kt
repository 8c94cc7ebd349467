/*
 * Reads and writes whole text files in filesDir by name; write goes through a .tmp sibling and a
 * rename, returning false on exception or failed rename.
 */
package com.telsavex.afterglow

import android.content.Context
import java.io.File

object Store {   // small text files in the app's files directory
    fun read(c: Context, name: String): String? {
        val f = File(c.filesDir, name); return if (f.isFile) f.readText() else null
    }
    fun write(c: Context, name: String, text: String): Boolean {
        return try { val tmp = File(c.filesDir, "$name.tmp"); tmp.writeText(text); tmp.renameTo(File(c.filesDir, name)) }
        catch (_: Exception) { false }
    }
}

package com.eltenix.core.utils

import java.io.File
import java.io.IOException

object IOUtils {
    /**
     * The file's UTF-8 text, or null if it can't be read.
     */
    fun loadString(file: File): String? = try {
        file.readText(Charsets.UTF_8)
    } catch (e: IOException) {
        null
    }
}

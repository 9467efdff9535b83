/*
 * Declares the file callbacks the engine calls for each path. Checking whether a file exists, its
 * MIME type and its charset are separate queries from reading the bytes.
 */
package gg.quavitia.ultralight.platform

import gg.quavitia.ultralight.Buffer

/**
 * File system callbacks the engine uses to resolve and read files.
 *
 * [openFile] returns the file's bytes, or `null` when the file cannot be opened.
 */
interface FileSystem {
    fun fileExists(path: String): Boolean
    fun getFileMimeType(path: String): String
    fun getFileCharset(path: String): String
    fun openFile(path: String): Buffer?
}

/*
 * Resolves file names inside the SDK's shared directory and writes Base64 content to files.
 * resolveFile rejects any name whose canonical path escapes that directory. writeBase64File then
 * decodes and overwrites the target.
 */
package com.gardafen.members.sdk.utils

import android.content.Context
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object FileHelpers {

    @JvmStatic
    @Throws(SecurityException::class)
    fun resolveFile(context: Context, fullFilename: String): File {
        val sharedDirectory = SdkUtils.getSharedDirectory(context)
        val file = File(sharedDirectory, fullFilename)
        val (basePath, filePath) = try {
            File(sharedDirectory.toString()).canonicalPath to file.canonicalPath
        } catch (e: IOException) {
            throw SecurityException("Unable to resolve file: $fullFilename", e)
        }
        // The trailing separator keeps a sibling such as "/shared2/x" from matching the prefix
        // "/shared".
        val basePrefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        if (!filePath.startsWith(basePrefix)) {
            throw SecurityException("File is outside of the shared directory: $fullFilename")
        }
        return file
    }

    @JvmStatic
    @Throws(IllegalArgumentException::class, IOException::class)
    fun writeBase64File(base64File: String, outFile: File) {
        // Malformed Base64 input throws IllegalArgumentException here, before the file is opened.
        val data = Base64.decode(base64File, Base64.DEFAULT)

        // Append is false, so any existing content is truncated and replaced.
        FileOutputStream(outFile, false).use { stream ->
            stream.write(data)
            stream.flush()
        }
    }
}

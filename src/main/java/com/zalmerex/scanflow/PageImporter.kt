package com.zalmerex.scanflow

import android.content.Context
import android.net.Uri
import com.zalmerex.core.ZalmeRex
import com.zalmerex.core.RotationAngle
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Helper class to import pages from a Uri or a file.
 */
class PageImporter(
    private val context: Context,
    private val fileStore: FileStore,
    private val scanConfiguration: ScanFlowConfiguration
) {

    /**
     * Import a page from an Uri.
     *
     * @param uri Uri with an image
     * @return A new [Page] object
     */
    suspend fun importPageFromUri(uri: Uri): Page {
        return withContext(Dispatchers.IO) {
            // The output file gets a "jpeg" extension whatever the source format.
            val file = fileStore.generateOutputFile("jpeg")
            // If the resolver returns no stream, nothing is copied and the output file stays
            // empty.
            file.outputStream().use { outputStream ->
                context.contentResolver.openInputStream(uri)?.use { inputStream ->
                    inputStream.copyTo(outputStream)
                }
            }

            // Source and destination are the same file, so the imported copy is rewritten in
            // place.
            normalizeImageRotation(file, file)

            return@withContext Page(file, filter = scanConfiguration.defaultFilter)
        }
    }

    /**
     * Import a page from a file.
     *
     * @param sourceImage Image file
     * @return A new [Page] object
     */
    suspend fun importPageFromFile(sourceImage: File): Page {
        return withContext(Dispatchers.IO) {
            val file = fileStore.generateOutputFile("jpeg")

            // The source file is only read; the normalized image goes to a new file in the file
            // store.
            normalizeImageRotation(sourceImage, file)

            return@withContext Page(file, filter = scanConfiguration.defaultFilter)
        }
    }

    /**
     * Normalize image rotation
     */
    private fun normalizeImageRotation(sourceImage: File, destinationFile: File) {
        ZalmeRex.rotateImage(sourceImage.absolutePath, destinationFile.absolutePath, RotationAngle.ROTATION_0)
    }
}

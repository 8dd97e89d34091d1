/*
 * Creates uniquely named files in an output folder and a temporary folder. The output folder uses
 * the configuration's directory if set, else the default directory given to the constructor. Each
 * folder is resolved lazily on first use and throws an internal ScanFlowError if it is
 * unavailable.
 */
package com.zalmerex.scanflow

import android.content.Context
import java.io.File
import java.util.UUID

/**
 * Generates temporary/output files, using the Context's temporary/files directories
 * by default.
 */
class FileStore(
    private val defaultOutputDirectory: File?,
    private val temporaryDirectory: File?,
    scanFlowConfiguration: ScanFlowConfiguration
) {

    constructor(context: Context, scanFlowConfiguration: ScanFlowConfiguration) :
            this(
                context.getExternalFilesDir(null),
                context.externalCacheDir,
                scanFlowConfiguration
            )

    val outputFolder: File by lazy {
        scanFlowConfiguration.outputDirectory
            ?: defaultOutputDirectory
            ?: throw ScanFlowError.internal("Default output directory is not available")
    }

    private val temporaryFolder: File by lazy {
        temporaryDirectory
            ?: throw ScanFlowError.internal("Temporary directory is not available")
    }

    fun generateOutputFile(extension: String): File = File(
        outputFolder, "${UUID.randomUUID()}.${extension}"
    )

    /**
     * Unlike generateOutputFile, no dot is added here, so callers pass the extension with its
     * leading dot, e.g. ".jpg" gives "<uuid>.jpg".
     */
    fun generateTemporaryFile(extension: String): File = File(
        temporaryFolder, "${UUID.randomUUID()}$extension"
    )
}

package com.zalmerex.core

import java.io.File

/**
 * A file to be analyzed.
 *
 * @param imageFile The image file to analyze.
 */
class FileInput(val imageFile: File) : DocumentDetectionInput()

/*
 * Wraps raw preview frame bytes with their width, height and stride.
 */
package com.zalmerex.core

class BufferInput(val imageBuffer: ByteArray, val previewWidth: Int, val previewHeight: Int, val previewStride: Int) : DocumentDetectionInput()

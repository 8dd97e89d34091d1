/*
 * Wraps a Bitmap as one kind of document detection input.
 */
package com.zalmerex.core

import android.graphics.Bitmap

class BitmapInput(val bitmap: Bitmap) : DocumentDetectionInput()

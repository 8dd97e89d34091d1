/*
 * Sealed root of the document detection inputs, so its subclasses stay within this package and
 * module.
 */
package com.zalmerex.core

sealed class DocumentDetectionInput

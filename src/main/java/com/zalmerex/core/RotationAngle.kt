package com.zalmerex.core

/**
 * Stand-in for the absent native engine: a clockwise rotation by a multiple of 90 degrees.
 */
enum class RotationAngle(val degrees: Int) {
    ROTATION_0(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270)
}

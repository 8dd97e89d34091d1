/*
 * Pairs a detected quadrangle with an optional confidence level ranked from lowest to highest.
 */
package com.zalmerex.core

data class DocumentDetectionResult(
    val quadrangle: Quadrangle,
    val quadrangleConfidence: QuadrangleConfidenceLevel?
) {
    enum class QuadrangleConfidenceLevel {
        LOWEST, LOW, MEDIUM, HIGH, HIGHEST
    }
}

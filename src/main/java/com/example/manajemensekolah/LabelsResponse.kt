/*
 * Pairs a success flag with a nullable list of LabelData.
 */
package com.example.manajemensekolah

data class LabelsResponse(
    val success: Boolean,
    val data: List<LabelData>?
)

package com.example.gs1laborator.data

/**
 * Immutable id, code and name record; data class equality compares all three.
 */
data class Place(
    val id: Int,
    val code: String,
    val name: String
)

package com.example.gs1laborator.data

/**
 * Immutable id, name and gtin triple; equality and copy cover all three fields.
 */
data class ProductChoice(
    val id: Int,
    val name: String,
    val gtin: String
)

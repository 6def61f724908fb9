package com.example.gs1laborator.data

/** O unitate logistică identificată prin SSCC. */
data class LogisticUnit(
    val id: Int,
    val sscc: String,
    val level: String,
    val parentSscc: String?,
    val productName: String?,
    val lotCode: String?,
    val qty: String,
    val locationCode: String?,
    val nested: Boolean,
    val canReceive: Boolean,
)

package com.example.gs1laborator.data

/**
 * One stock row where quantity, expiry and receivedAt are kept as strings, and only lotCode and
 * serialCode may be null.
 */
data class StockItem(
    val id: Int,
    val productId: Int,
    val locationCode: String,
    val productName: String,
    val lotCode: String?,
    val serialCode: String?,
    val expiry: String,
    val qty: String,
    val unit: String,
    val receivedAt: String,
    val state: String
)

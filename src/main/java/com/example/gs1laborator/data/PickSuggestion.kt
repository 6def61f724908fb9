/*
 * Holds one product's StockItem rows beside nullable fefo, fefoId and fifo values and a differs
 * flag.
 */
package com.example.gs1laborator.data

data class PickSuggestion(
    val productId: Int,
    val fefo: String?,
    val fefoId: Int?,
    val fifo: String?,
    val differs: Boolean,
    val rows: List<StockItem>,
)

/*
 * Holds values from one scan with every field but alerts nullable, so any may be absent, plus
 * sscc-prefixed fields and an AlertItem list.
 */
package com.example.gs1laborator.data

data class ScanInfo(
    val gtin: String?,
    val lot: String?,
    val expiry: String?,
    val serial: String?,
    val weight: String?,
    val sscc: String?,
    val productId: Int?,
    val productName: String?,
    val alerts: List<AlertItem>,
    val ssccId: Int?,
    val ssccLevel: String?,
    val ssccLocation: String?,
    val ssccStatus: String?
)

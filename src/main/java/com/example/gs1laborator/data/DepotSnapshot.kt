package com.example.gs1laborator.data

/** Un răspuns complet al API-ului. */
data class DepotSnapshot(
    val message: String?,
    val scan: ScanInfo?,
    val stock: List<StockItem>,
    val units: List<LogisticUnit>,
    val locations: List<Place>,
    val products: List<ProductChoice>,
    val suggestion: PickSuggestion?,
)

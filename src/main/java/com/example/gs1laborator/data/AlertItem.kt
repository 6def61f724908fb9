/*
 * Holds one scan alert as a level string plus its text.
 */
package com.example.gs1laborator.data

data class AlertItem(val level: String, val text: String)

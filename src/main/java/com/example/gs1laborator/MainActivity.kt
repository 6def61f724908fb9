/*
 * Starts the app's Compose screen, LaboratorApp, after turning on edge-to-edge drawing with themed
 * system bars.
 */
package com.example.gs1laborator

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The navigation bar gets paper as its light scrim and navy as the scrim used in dark
        // theme.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(getColor(R.color.navy)),
            navigationBarStyle = SystemBarStyle.light(getColor(R.color.paper), getColor(R.color.navy)),
        )
        setContent { LaboratorApp() }
    }
}

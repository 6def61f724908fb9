package com.example.gs1laborator

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    @Suppress("MagicNumber")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dark status bar style asks for light icons over the navy bar; the light navigation bar
        // style keeps dark icons on the cream bar.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(0xFF10243E.toInt()),
            navigationBarStyle = SystemBarStyle.light(0xFFF3EFE6.toInt(), 0xFF10243E.toInt()),
        )
        setContent { LaboratorApp() }
    }
}

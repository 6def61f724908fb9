package com.example.gs1laborator

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The one screen: a navy header with both logos, then the form on paper. */
@Composable
fun LaboratorApp() {
    Column(Modifier.fillMaxSize().background(colorResource(R.color.paper))) {
        // The header runs under the navy status bar; its content starts below it.
        Row(
            Modifier.fillMaxWidth().background(colorResource(R.color.navy)).statusBarsPadding().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(painterResource(R.drawable.aristarch), "Aristarch", Modifier.size(40.dp))
            Text(stringResource(R.string.app_name), Modifier.weight(1f), colorResource(R.color.white),
                20.sp, fontWeight = FontWeight.Bold)
            Image(painterResource(R.drawable.softok), "Softok", Modifier.size(40.dp))
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
        }
    }
}

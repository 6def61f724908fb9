package com.example.gs1laborator

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsHeaderWithBothLogos() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ui = Ui(activity)
        assertTrue(ui.has("GS1 Laborator"))
        assertTrue(ui.has("Aristarch") && ui.has("Softok"))
        assertNotNull(activity.getDrawable(R.drawable.aristarch))
        assertNotNull(activity.getDrawable(R.drawable.softok))
    }
}

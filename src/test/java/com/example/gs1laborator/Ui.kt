package com.example.gs1laborator

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.shadows.ShadowLooper

/** Reads and works the Compose screen of an activity through its semantics tree. */
class Ui(private val activity: Activity) {
    private fun View.root(): ViewRootForTest? = this as? ViewRootForTest
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).root() } }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private fun SemanticsNode.words() = (config.getOrNull(SemanticsProperties.Text).orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun nodes(): List<SemanticsNode> {
        ShadowLooper.idleMainLooper()
        return activity.window.decorView.root()!!.semanticsOwner.unmergedRootSemanticsNode.all()
    }

    /** Every text on the screen, in order. */
    fun texts() = nodes().flatMap { it.words() }

    fun has(text: String) = texts().any { text in it }

    fun click(text: String) {
        nodes().last { n -> SemanticsActions.OnClick in n.config && n.all().any { text in it.words() } }
            .config[SemanticsActions.OnClick].action!!()
        ShadowLooper.idleMainLooper()
    }

    fun type(label: String, text: String) {
        nodes().first { n -> SemanticsActions.SetText in n.config && n.all().any { label in it.words() } }
            .config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        ShadowLooper.idleMainLooper()
    }

    /** Idles the main looper until [text] shows, while the call runs on its own thread. */
    fun await(text: String) {
        val end = System.currentTimeMillis() + 10_000
        while (!has(text)) {
            check(System.currentTimeMillis() < end) { "\"$text\" not shown in ${texts()}" }
            Thread.sleep(20)
        }
    }
}

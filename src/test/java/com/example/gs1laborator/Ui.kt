/*
 * Test helpers that reach a Compose screen through its semantics tree. nodes idles the looper and
 * flattens the unmerged tree, and has and await match text by substring. click and type find the
 * action node whose subtree holds a given text and invoke its action directly. until is the shared
 * wait loop, which the scanner tests also use.
 */
package com.example.gs1laborator

import android.app.Activity
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.shadows.ShadowLooper

/** Idles the main looper until [done], while the work runs on other threads. */
fun until(done: () -> Boolean) {
    // Gives up after ten seconds with "timed out" rather than hanging the test.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        // Sleeps, then runs posted main-thread work, so results from background threads get drawn.
        ShadowLooper.idleMainLooper()
    }
}

/** Reads and works the Compose screen of an activity through its semantics tree. */
class Ui(val activity: Activity) {
    /**
     * Depth-first, with the node itself first.
     */
    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private fun SemanticsNode.words() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun nodes(): List<SemanticsNode> {
        ShadowLooper.idleMainLooper()
        val compose = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // The unmerged tree keeps a button's text on its child node, which is why click and type
        // search each node's whole subtree.
        return (compose.getChildAt(0) as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode.all()
    }

    /**
     * A substring match over the text, editable text and content descriptions of every node.
     */
    fun has(text: String) = nodes().any { n -> n.words().any { text in it } }

    fun await(text: String) = until { has(text) }

    /** Clicks the innermost clickable node that holds [text]. */
    fun click(text: String) = nodes().last { n -> SemanticsActions.OnClick in n.config && n.all().any { text in it.words() } }
        .config[SemanticsActions.OnClick].action!!()

    fun type(label: String, text: String) = nodes().first { n -> SemanticsActions.SetText in n.config && n.all().any { label in it.words() } }
        .config[SemanticsActions.SetText].action!!(AnnotatedString(text))
}

package io.github.dalnemex.nostalre

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.shadows.ShadowDialog

// Looks at what a screen shows and presses what a player would press.

fun View.all(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

fun View.texts(): List<String> = all().filterIsInstance<TextView>().map { it.text.toString() }

val Activity.root: View get() = window.decorView

/** Clicks the view showing [text], or the clickable group it sits in. */
fun View.click(text: String) {
    var view: View? = all().filterIsInstance<TextView>().firstOrNull { it.text.toString() == text && it.isShown }
        ?: throw AssertionError("no \"$text\" in ${texts()}")
    while (view != null && !view.isClickable) view = view.parent as? View
    view!!.performClick()
}

/** The launcher's status line: the one view that announces its changes. */
fun Activity.status(): String = root.all().filterIsInstance<TextView>()
    .first { it.accessibilityLiveRegion == View.ACCESSIBILITY_LIVE_REGION_POLITE }.text.toString()

val dialog: AlertDialog get() = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.input(): EditText = window!!.decorView.all().filterIsInstance<EditText>().first()

/*
 * Kotlin helpers that build and show an AlertDialog from string resources, wrapping each button
 * handler so it receives only the DialogInterface and not the button index.
 */
package com.galbetro.bluetoothlocation

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/**
 * Uses the platform OK string as the positive button text.
 */
fun AlertDialog.Builder.okButton(
    handler: (DialogInterface) -> Unit
) {
    positiveButton(android.R.string.ok, handler)
}

fun AlertDialog.Builder.positiveButton(
    buttonTextResource: Int,
    handler: (DialogInterface) -> Unit
) {
    setPositiveButton(buttonTextResource) { dialog, _ -> handler(dialog) }
}

fun AlertDialog.Builder.negativeButton(
    buttonTextResource: Int,
    handler: (DialogInterface) -> Unit
) {
    setNegativeButton(buttonTextResource) { dialog, _ -> handler(dialog) }
}

fun AlertDialog.Builder.neutralButton(
    buttonTextResource: Int,
    handler: (DialogInterface) -> Unit
) {
    setNeutralButton(buttonTextResource) { dialog, _ -> handler(dialog) }
}

fun Context.alert(
    messageResource: Int,
    titleResource: Int? = null, cancelable: Boolean = false,
    init: (AlertDialog.Builder.() -> Unit)? = null
) = with(AlertDialog.Builder(this)) {
    if (titleResource != null)
        setTitle(titleResource)
    setMessage(messageResource)
    setCancelable(cancelable)
    // init runs after the defaults are set, so it can add buttons or override the title, message
    // or cancelability before create().show().
    init?.invoke(this)
    create().show()
}

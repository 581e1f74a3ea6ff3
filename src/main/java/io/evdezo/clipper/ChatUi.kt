package io.evdezo.clipper

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher

/** Main-thread Handler of the chat screens: the app's [main]. */
internal val chatUi: Handler get() = main

/** Runs f on a worker thread for the chat screens, as [bg] does. */
internal fun chatBg(f: () -> Unit) = bg(f)

/** A TextWatcher that runs f after every change of the text. */
internal fun watcher(f: () -> Unit) = object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) = f()
}

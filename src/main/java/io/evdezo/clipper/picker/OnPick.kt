/*
 * Single-method callback taking tSec, usable as a Kotlin lambda.
 */
package io.evdezo.clipper.picker

fun interface OnPick { fun onPick(tSec: Double) }

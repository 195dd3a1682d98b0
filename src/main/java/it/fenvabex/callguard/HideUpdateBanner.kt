/*
 * Hides the update banner; GONE also frees its layout space.
 */
package it.fenvabex.callguard

import android.view.View

fun MainActivity.hideUpdateBanner() {
    cardUpdateBanner.visibility = View.GONE
}

/*
 * Toasts the deleted pattern, then reloads the personal rules list.
 */
package it.fenvabex.callguard

import android.widget.Toast

fun MainActivity.onPersonalRuleDeleted(pattern: String) {
        Toast.makeText(this, "Regola '$pattern' eliminata!", Toast.LENGTH_SHORT).show()
        loadPersonalRules() // refresh UI
    }

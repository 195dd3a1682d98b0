/*
 * Clears the three rule inputs, shows a toast naming the saved pattern, then calls
 * loadPersonalRules.
 */
package it.fenvabex.callguard

import android.widget.Toast

fun MainActivity.showManualRuleSaved(pattern: String?) {
    editRulePattern.text.clear()
    editRuleRangeStart.text.clear()
    editRuleRangeEnd.text.clear()
    Toast.makeText(this, "Regola '$pattern' salvata!", Toast.LENGTH_SHORT).show()
    loadPersonalRules()
}

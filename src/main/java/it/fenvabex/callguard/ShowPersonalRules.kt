/*
 * Rebuilds the personal-rules list from scratch. It clears the container and shows the empty-state
 * text when there are no rules. Otherwise it inflates one row per rule with its pattern, a
 * whitelist or blacklist label and a delete button.
 */
package it.fenvabex.callguard

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import it.fenvabex.callguard.data.SpamNumber

fun MainActivity.showPersonalRules(rules: List<SpamNumber>) {
        // Clearing first keeps repeated calls from stacking duplicate rows.
        layoutPersonalRulesContainer.removeAllViews()
        
        if (rules.isEmpty()) {
            textNoPersonalRules.visibility = View.VISIBLE
            return
        }
        
        textNoPersonalRules.visibility = View.GONE
        val inflater = LayoutInflater.from(this)
        
        rules.forEach { rule ->
            val view = inflater.inflate(R.layout.item_personal_rule, layoutPersonalRulesContainer, false)
            val textRulePattern = view.findViewById<TextView>(R.id.textRulePattern)
            val textRuleType = view.findViewById<TextView>(R.id.textRuleType)
            val btnDeleteRule = view.findViewById<Button>(R.id.btnDeleteRule)
            
            textRulePattern.text = rule.pattern
            
            // Any type other than exactly "WHITELIST" is labelled as blacklisted, including
            // unknown values.
            if (rule.type == "WHITELIST") {
                textRuleType.text = "Consentito (Whitelist)"
                textRuleType.setTextColor(android.graphics.Color.parseColor("#81C784"))
            } else {
                textRuleType.text = "Bloccato (Blacklist)"
                textRuleType.setTextColor(android.graphics.Color.parseColor("#E57373"))
            }
            
            // Each listener captures its own rule, so the button deletes that row's id.
            btnDeleteRule.setOnClickListener {
                deletePersonalRule(rule.id, rule.pattern)
            }
            
            layoutPersonalRulesContainer.addView(view)
        }
    }

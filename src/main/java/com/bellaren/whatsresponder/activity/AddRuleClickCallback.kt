/*
 * Records the outcome of saving a rule. The progress bar closes either way. On success the rule
 * held in rm is merged into currentRules, the whole list is stored, and the host activity is
 * finished. On failure only a retry toast is shown.
 */
package com.bellaren.whatsresponder.activity

import com.bellaren.whatsresponder.LocalStorage
import com.bellaren.whatsresponder.model.RuleModel
import com.bellaren.whatsresponder.ui.UIHelper

import kotlin.jvm.internal.Ref

/**
 * Result callback for the add rule click: saves the rule on success
 */

class AddRuleClickCallback(
    val fragment: NewRuleFragment,
    private val currentRules: MutableList<RuleModel>,
    private val rm: Ref.ObjectRef<RuleModel>,
    private val storage: LocalStorage
) : (Boolean) -> Unit {
    override fun invoke(saved: Boolean) {
        fragment.closeProgressBar()
        if (saved) {
            // Rules are matched by id. A match is replaced in place and keeps its position; a new
            // id is appended at the end.
            val ruleFound: Boolean = currentRules.any { it.id == rm.element.id }
            if (ruleFound) {
                val index = currentRules.indexOfFirst { it.id == rm.element.id }
                currentRules[index] = rm.element
            } else {
                currentRules.add(rm.element)
            }
            // The full list is written to storage, not just the changed rule.
            storage.configuredRules = currentRules
            UIHelper.makeLongToast("Rule saved", fragment.requireActivity())
            fragment.requireActivity().runOnUiThread(AddRuleFinishRunnable(this))
            fragment.fromRulesSaved = true
        } else {
            UIHelper.makeLongToast("Try again..!", fragment.requireActivity())
        }
    }
}

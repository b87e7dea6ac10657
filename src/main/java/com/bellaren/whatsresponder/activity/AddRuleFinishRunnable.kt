/*
 * Finishes the fragment's host activity after AddRuleClickCallback reports a save.
 */
package com.bellaren.whatsresponder.activity

class AddRuleFinishRunnable(private val callback: AddRuleClickCallback) : Runnable {
    override fun run() {
        callback.fragment.requireActivity().finish()
    }

}

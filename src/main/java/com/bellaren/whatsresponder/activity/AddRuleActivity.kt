/*
 * Holds both fragments in one container and switches between them with show and hide, so text
 * typed in the form survives a trip to the templates tab. TemplatesFragment gets this activity as
 * its callback. onTemplateSelected copies the chosen rule into NewRuleFragment and switches back
 * to the first tab.
 */
package com.bellaren.whatsresponder.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bellaren.whatsresponder.R
import com.bellaren.whatsresponder.model.RuleModel
import com.google.android.material.tabs.TabLayout

/**
 * The new-rule form and the templates, as two tabs; a picked template fills the form.
 */
class AddRuleActivity : AppCompatActivity() {

    private val newRuleFragment = NewRuleFragment()
    private val templatesFragment = TemplatesFragment()
    private lateinit var tabs: TabLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_rule)
        // Set before the fragment is added, so it can call onTemplateSelected as soon as it is
        // shown.
        templatesFragment.setAddRuleActivity(this)
        // commitNow adds both fragments at once, so they exist before the tab listener can show or
        // hide them; the templates fragment starts hidden to match the first tab.
        supportFragmentManager.beginTransaction()
            .add(R.id.ruleContainer, newRuleFragment)
            .add(R.id.ruleContainer, templatesFragment)
            .hide(templatesFragment)
            .commitNow()
        tabs = findViewById(R.id.tabs)
        tabs.addTab(tabs.newTab().setText("New Rule"))
        tabs.addTab(tabs.newTab().setText("Templates"))
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Position 0 is the form; any other position shows the templates.
                val (shown, hidden) = if (tab.position == 0) newRuleFragment to templatesFragment else templatesFragment to newRuleFragment
                supportFragmentManager.beginTransaction().show(shown).hide(hidden).commit()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    fun onTemplateSelected(rule: RuleModel) {
        newRuleFragment.fillFromTemplate(rule)
        // Selecting the tab fires onTabSelected, which shows the form now filled from the
        // template.
        tabs.getTabAt(0)!!.select()
    }
}

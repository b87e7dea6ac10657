/*
 * Shows the configured auto-reply rules as a drag-reorderable list with native ad rows mixed in. A
 * null entry in albItems marks an ad row, and getItemViewType, onCreateViewHolder and
 * onBindViewHolder all branch on that, sending rule rows to bindView and ad rows to bindAdView.
 * Dropping a dragged row saves the new order through LocalStorage. Long-press delete removes the
 * rule through FirebaseServer first, then from LocalStorage and the list. Subclasses supply
 * behaviour for the options button and the enable switch through the two open hooks.
 */
package com.bellaren.whatsresponder

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.recyclerview.widget.RecyclerView
import com.bellaren.whatsresponder.activity.AddRuleActivity
import com.bellaren.whatsresponder.model.RuleModel
import com.bellaren.whatsresponder.service.FirebaseServer
import com.bellaren.whatsresponder.ui.showInfoDialog
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.wonshinhyo.dragrecyclerview.DragAdapter
import com.wonshinhyo.dragrecyclerview.DragHolder
import java.io.Serializable
import org.jetbrains.anko.selector

/**
 * The same list is passed to DragAdapter and kept in albItems, which getItemCount and getItem
 * read.
 */
open class RulesDraggableAdapter(context: Context, albItems: MutableList<RuleModel?>) : DragAdapter(context, albItems) {

    var albItems = albItems
    /**
     * Set only while bindView sets the switch from the stored rule, so the listener can tell that
     * change from a user toggle.
     */
    private var isAutoChecking = false
    /**
     * View type for rule rows, returned for every non-null item.
     */
    private var typeRule = 0

    // The view type of native ad rows.
    private val typeAd = 1

    /**
     * Ads are keyed by the adapter position they were inserted at; an ad row shows the ad of its
     * rank among the ad rows, so inserting, removing or dragging rows keeps each ad on its row.
     */
    private val ads = mutableMapOf<Int, UnifiedNativeAd>()

    companion object {
        private val TAG: String? = RulesDraggableAdapter::class.java.name
    }

    /**
     * Example: for the list [r0, r1, r2], addNativeAdAtPosition(2, ad) gives [r0, r1, null, r2],
     * and row 2 becomes an ad row. runCatching silently drops any exception, such as a position
     * beyond the list size.
     */
    fun addNativeAdAtPosition(position: Int, nativeAd: UnifiedNativeAd) {
        runCatching {
            ads[position] = nativeAd
            // A null entry marks an ad row: getItemViewType reports typeAd for any null item, and
            // the ad itself is looked up in ads by the row's rank among the null entries.
            albItems.add(position, null)
            notifyItemInserted(position)
        }
    }

    /**
     * Saves the list after the base class handles the drop, so the order shown is kept. A storage
     * failure is only printed, and the on-screen order stays as dropped.
     */
    override fun onDrop(fromPosition: Int, toPosition: Int) {
        super.onDrop(fromPosition, toPosition)
        try {
            LocalStorage(context).setConfiguredRules(data as MutableList<RuleModel?>?)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return albItems.size
    }

    /**
     * For example, in [r0, null, r1], position 1 is typeAd and positions 0 and 2 are typeRule.
     */
    override fun getItemViewType(position: Int): Int {
        return if (getItem(position) != null) typeRule else typeAd
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val inflater = LayoutInflater.from(context)
        val itemLayoutView = inflater.inflate(R.layout.layout_configured_rule, parent, false)

        // Rule rows and ad rows use separate layouts.
        lateinit var viewHolder: ViewHolder
        if (viewType == typeRule) {
            viewHolder = ViewHolder(itemLayoutView)
        }else{
            // The ad layout must contain R.id.adView, because onBindViewHolder looks it up on the
            // row.
            val adView = inflater.inflate(R.layout.item_grid_native_ad, parent, false)


            viewHolder = ViewHolder(adView)
        }

        return viewHolder
    }

    override fun onBindViewHolder(hol: RecyclerView.ViewHolder, position: Int) {
        // Lets DragAdapter do its own binding before the row content is filled.
        super.onBindViewHolder(hol, position)
        when (getItemViewType(position)) {
            typeRule -> bindView(position, hol.itemView)
            else -> {
                val view = hol.itemView.findViewById<UnifiedNativeAdView>(R.id.adView);
                bindAdView(position, view)
            }
        }
    }

    private fun bindAdView(position: Int, itemView: View) {
        val adView = itemView as UnifiedNativeAdView?
        runCatching {
            // mutableMapOf keeps insertion order, so values are ranked by first insertion.
            // Example: for [r0, null, r1, null] at position 3, one null lies above, so the second
            // inserted ad is used. If there are fewer ads than null rows, ad is null.
            val ad = ads.values.elementAtOrNull(albItems.subList(0, position).count { it == null })
            itemView.findViewById<TextView>(R.id.adTitle).text = ad?.headline
            adView?.headlineView = itemView.findViewById<TextView>(R.id.adTitle)
            adView?.bodyView = itemView.findViewById<TextView>(R.id.adSubTitle)
            itemView.findViewById<TextView>(R.id.adSubTitle).text = ad?.body
            adView?.mediaView = itemView.findViewById<MediaView>(R.id.adMediaView)
            // Makes images that MediaView adds keep their aspect ratio within the view bounds.
            itemView.findViewById<MediaView>(R.id.adMediaView).setOnHierarchyChangeListener(
                    object : ViewGroup.OnHierarchyChangeListener {
                        override fun onChildViewRemoved(parent: View?, child: View?) {
                        }

                        override fun onChildViewAdded(parent: View?, child: View?) {
                            if (child is ImageView) {
                                child.adjustViewBounds = true
                            }
                        }
                    }
            )

            // Called after the headline, body and media views are registered on the ad view.
            adView?.setNativeAd(ad)

        }

    }

    /**
     * Builds a holder around the row view on every bind, then wires listeners and fills the fields
     * from the rule at this position.
     */
    private fun bindView(position: Int, convertView: View) {

        val holder = ViewHolder(convertView)

        holder.txtoptions = convertView.findViewById(R.id.txtoptions)
        holder.txtincoming = convertView.findViewById(R.id.txtincoming)
        holder.txtreply = convertView.findViewById(R.id.txtreply)
        holder.txtrule = convertView.findViewById(R.id.txtrule)
        holder.txtsender = convertView.findViewById(R.id.txtsender)
        holder.togglerule = convertView.findViewById(R.id.togglerule)

        holder.txtoptions.setOnClickListener { view -> optionClicked(view) }
        // The card alpha is 1 when enabled and 0.4 when disabled. It also updates during
        // programmatic checks, while ruleToggled runs only for user changes. The switch's tag
        // holds the rule for ruleToggled.
        holder.togglerule.setOnCheckedChangeListener { st, bol -> if (!isAutoChecking) ruleToggled(st); holder.itemView.findViewById<CardView>(R.id.itemRuleCard).alpha = if (bol) 1f else .4f }

        convertView.tag = holder

        val rule = getItem(position)

        if(rule != null) {
            // Gives optionClicked the rule through the clicked view's tag.
            holder.txtoptions.tag = rule
            holder.txtincoming.text = rule.incoming
            holder.txtreply.text = rule.reply

            // Maps the stored match kind to a label; the four known values are exact, contains,
            // pattern and expert_pattern.
            if (rule.match.compareTo("exact") == 0)
                holder.txtrule.text = "Rule: Exact match"
            else if (rule.match == "contains")
                holder.txtrule.text = "Rule: Similarity match"
            else if (rule.match == "pattern")
                holder.txtrule.text = "Rule: Pattern match"
            else if (rule.match == "expert_pattern")
                holder.txtrule.text = "Rule: Expert Pattern match"

            // Sender kinds are compared without regard to case. Any other value is shown as it is,
            // for example "Sender: " followed by the stored text.
            if ("contact".equals(rule.sender, ignoreCase = true)) {
                holder.txtsender.text = "Sender: Individuals"
            } else if ("group".equals(rule.sender, ignoreCase = true)) {
                holder.txtsender.text = "Sender: Groups"
            } else if ("both".equals(rule.sender, ignoreCase = true)) {
                holder.txtsender.text = "Sender: Both"
            } else {
                holder.txtsender.text = "Sender: " + rule.sender
            }

            holder.togglerule.tag = rule

            // Setting isChecked fires the change listener, and the flag keeps that call from
            // reaching ruleToggled.
            isAutoChecking = true
            holder.togglerule.isChecked = rule.enabled
            holder.itemView.findViewById<CardView>(R.id.itemRuleCard).alpha = if (rule.enabled) 1f else .4f
            isAutoChecking = false

            // The adapter's context must be an Activity, or this cast throws.
            val activity = context as Activity
            // Tapping the row opens AddRuleActivity with the card as a shared element named
            // ruleCard. The long-press Edit path opens it without this animation.
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, holder.itemView.findViewById<CardView>(R.id.itemRuleCard), "ruleCard")

            holder.itemView.findViewById<ConstraintLayout>(R.id.relay_rule).setOnClickListener {
                val intent = Intent(context, AddRuleActivity::class.java)
                // RuleModel must be Serializable, or this cast throws when the row is tapped.
                intent.putExtra("rule", rule as Serializable)
                context.startActivity(intent, options.toBundle())
            }

            holder.itemView.findViewById<ConstraintLayout>(R.id.relay_rule).setOnLongClickListener {

                // Index 0 is Edit; any other choice deletes.
                context.selector("", listOf("Edit", "Delete"), { _, i ->

                    if (i == 0) {
                        val intent = Intent(context, AddRuleActivity::class.java)
                        intent.putExtra("rule", rule as Serializable)
                        context.startActivity(intent)
                    } else {

                        // If the server delete fails, an error dialog is shown and the rule stays
                        // in storage and in the list.
                        FirebaseServer.deleteRule(rule) {
                            if (!it) context!!.showInfoDialog("Failed to delete rule")
                            else {
                                LocalStorage(context).deleteConfiguredRuleToList(rule)
                                // The rule's current index, found by id as storage deletes it: rows
                                // above may have moved, or the list been reloaded, since binding.
                                val index = albItems.indexOfFirst { it?.id == rule.id }
                                albItems.removeAt(index)
                                // If notifyItemRemoved throws, the whole list is refreshed
                                // instead.
                                try {
                                    notifyItemRemoved(index)
                                } catch (e: Exception) {
                                    notifyDataSetChanged()
                                }
                            }
                        }
                    }
                })
                // Returning true consumes the long press, so the click listener doesn't also start
                // the editor.
                true
            }
        }
    }

    /**
     * Returns null for ad rows, and throws for positions outside the list.
     */
    private fun getItem(position: Int): RuleModel? {
        return albItems[position]
    }

    /**
     * Hook for the options button; it does nothing unless a subclass overrides it.
     */
    protected open fun optionClicked(view: View?) {}

    /**
     * Hook for user toggles of the enable switch; it does nothing unless a subclass overrides it.
     */
    protected open fun ruleToggled(st: CompoundButton) {}

    /**
     * The lateinit fields are set only in bindView, so reading them on an ad row's holder throws.
     */
    class ViewHolder(itemView: View) : DragHolder(itemView) {
        lateinit var txtoptions: View
        lateinit var txtincoming: TextView
        lateinit var txtreply: TextView
        lateinit var txtrule: TextView
        lateinit var txtsender: TextView
        lateinit var togglerule: SwitchCompat
    }

}

/*
 * Fills each row of the template list from its RuleModel. It reuses a recycled row when the list
 * passes one and otherwise inflates the layout given to the constructor.
 */
package com.bellaren.whatsresponder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bellaren.whatsresponder.model.RuleModel;

import java.util.List;

/**
 * Template rows: each template's incoming and reply text.
 */
public class TemplatesListAdapter extends ArrayAdapter<RuleModel> {

    /**
     * Kept here because the layout id handed to ArrayAdapter cannot be read back from it.
     */
    private final int resource;

    public TemplatesListAdapter(Context context, int resource, List<RuleModel> rules) {
        super(context, resource, rules);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // attachToRoot is false because the list itself adds the returned row to its parent.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        RuleModel rule = getItem(position);
        ((TextView) row.findViewById(R.id.txtincoming)).setText(rule.incoming);
        ((TextView) row.findViewById(R.id.txtreply)).setText(rule.reply);
        return row;
    }
}

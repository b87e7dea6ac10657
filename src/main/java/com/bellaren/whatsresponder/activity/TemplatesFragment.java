package com.bellaren.whatsresponder.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bellaren.whatsresponder.AppCache;
import com.bellaren.whatsresponder.LocalStorage;
import com.bellaren.whatsresponder.R;
import com.bellaren.whatsresponder.TemplatesListAdapter;
import com.bellaren.whatsresponder.model.RuleModel;
import com.bellaren.whatsresponder.service.FirebaseServer;
import com.bellaren.whatsresponder.ui.UIHelper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the reply templates. Choosing one hands the rule to the host AddRuleActivity, if one was
 * set.
 */
public class TemplatesFragment extends Fragment {
    private static final String TAG = TemplatesFragment.class.getCanonicalName();

    private View rootView;
    private ListView listrules;
    /**
     * The adapter's list: loadRules refills it on the UI thread, where the adapter reads it.
     */
    private List<RuleModel> rules = new Vector<>();
    private TemplatesListAdapter adapter;

    private AddRuleActivity activity;

    public TemplatesFragment() {
    }

    public void setAddRuleActivity(AddRuleActivity activity) {
        this.activity = activity;
    }

    protected void onTemplateSelected(RuleModel rule) {
        if (activity != null) {
            activity.onTemplateSelected(rule);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        rootView = inflater.inflate(R.layout.activity_templates, container, false);

        listrules = rootView.findViewById(R.id.listrules);
        adapter = new TemplatesListAdapter(getActivity(), R.layout.layout_template_rule, rules);

        listrules.setAdapter(adapter);
        listrules.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RuleModel rule = rules.get(position);

                onTemplateSelected(rule);
            }
        });

        rootView.findViewById(R.id.btntrysimulator).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SimulatorActivity.class);
                startActivity(intent);
            }
        });

        loadRules();

        return rootView;
    }

    /**
     * Fetches the templates from the server until a successful reply is cached locally; after that
     * the cache is used, so server changes do not show up while a cached copy exists.
     */
    public void loadRules() {

        final LocalStorage localStorage = new LocalStorage(getContext());

        new Thread() {
            @Override
            public void run() {
                try {

                    String jsonData = localStorage.restore(LocalStorage.KEY_TEMPLATE_DATA_JSON, null);
                    JSONObject jsonObject;
                    if (jsonData == null) {
                        jsonObject = FirebaseServer.getTemplates(AppCache.currentUser.id);
                        // Only a successful reply is cached; after a failed one the next load
                        // fetches again.
                        if (jsonObject.getInt("status") == 200)
                            localStorage.save(LocalStorage.KEY_TEMPLATE_DATA_JSON, jsonObject.toString());
                        Log.d("TemplatesFragment", "run: saving when first time");
                    } else {
                        Log.d("TemplatesFragment", "run: Restoring from saved json");
                        jsonObject = new JSONObject(jsonData);
                    }

                    int status = jsonObject.getInt("status");
                    if (status != 200) {
                        // Dialogs can only be made on the UI thread, so the message is posted there.
                        String msg = jsonObject.getString("msg");
                        getActivity().runOnUiThread(() -> UIHelper.errorMessageCommon("Error", msg, getActivity()));
                        return;
                    }
                    // The templates are collected here; the adapter's list is replaced and the
                    // adapter told about it on the UI thread, after the loop.
                    List<RuleModel> loaded = new ArrayList<>();
                    JSONArray templates = jsonObject.getJSONArray("templates");
                    for (int i = 0; i < templates.length(); i++) {
                        JSONObject templ = templates.getJSONObject(i);

                        RuleModel rule = new Gson().fromJson(templ.toString(), RuleModel.class);
                        loaded.add(rule);

                    }

                    // getActivity() is null if the fragment has already been detached; the
                    // exception that follows is caught and only logged.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rules.clear();
                            rules.addAll(loaded);
                            adapter.notifyDataSetChanged();
                        }
                    });


                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                    // The failure is shown unless the fragment has already been detached.
                    Activity host = getActivity();
                    if (host != null)
                        host.runOnUiThread(() -> UIHelper.errorMessageCommon("Error", "Templates could not be loaded", host));
                }
            }
        }.start();
    }
}

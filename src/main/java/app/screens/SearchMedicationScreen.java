package app.screens;

import android.util.Pair;

import app.base.AutocompleteFieldFragment;
import app.base.BaseScreen;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The medication search modal: its search field (TDFieldOptionSearch) asks the server for the
 * drugs that have the typed text, as the user types. The chosen one opens the screen of the
 * modal's action (the medication's form) with it as screen data, reporting to this modal's
 * delegate.
 */
public class SearchMedicationScreen extends AutocompleteFieldFragment
{
    /** The search's path, which ApiClient.searchWithCancel knows. */
    protected String getSearchUrl()
    {
        return "ehr/drug_search";
    }

    @Override
    public String getOptionText(int position)
    {
        return items.get(position).optString("name");
    }

    /** The choice is taken first, as focusing the field empties the list. */
    @Override
    public void selectOption(int position)
    {
        JSONObject choice = items.get(position);
        setFieldText(getOptionText(position));
        hideList();
        BaseScreen form = Screen.loadScreenByIdentifier(hostActivity, screen.action.value, buildFormData(), fieldsUpdate, choice);
        if (form == null)
        {
            return;
        }
        form.screen.delegate = screen.delegate;
        navigator.pushScreen(form, true);
    }

    @Override
    public void onFilterChanged(final String filter)
    {
        items.clear();
        adapter.notifyDataSetChanged();
        super.onFilterChanged(filter);
        if (filter.trim().isEmpty())
        {
            return;
        }
        // The call blocks, so it runs on its own thread; a newer search cancels it.
        new Thread(() -> {
            Pair<String, JSONObject> result = SdkCore.config.searchWithCancel(activity, filter, getSearchUrl());
            activity.runOnUiThread(() -> showResults(filter, result));
        }).start();
    }

    /** Only the answer for the text still in the field fills the list. */
    private void showResults(String filter, Pair<String, JSONObject> result)
    {
        if (result.first == null || !filter.equals(field.editText.getText().toString()))
        {
            return;
        }
        JSONArray results = result.second.optJSONArray("results");
        items.clear();
        for (int i = 0; results != null && i < results.length(); i++)
        {
            items.add(results.optJSONObject(i));
        }
        adapter.notifyDataSetChanged();
    }
}

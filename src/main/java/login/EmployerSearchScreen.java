package login;

import android.util.Pair;

import app.base.AutocompleteFieldFragment;

import com.gardafen.members.sdk.SdkCore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The employer search step of sign-up: the search field (TDFieldOptionSearch) asks the server for
 * the registrations whose employer has the typed text, as the user types; the chosen employer goes
 * on with the form. With no match the server's message is shown.
 */
public class EmployerSearchScreen extends AutocompleteFieldFragment
{
    @Override
    public String getOptionText(int position)
    {
        return items.get(position).optString("employer_name");
    }

    /** The chosen employer goes on with the form; it is taken first, as focusing the field empties the list. */
    @Override
    public void selectOption(int position)
    {
        JSONObject employer = items.get(position);
        setFieldText(getOptionText(position));
        ensureFocus();
        selectedJson = employer;
        hideList();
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
            Pair<Boolean, JSONObject> result = SdkCore.config.searchRegistrations(activity, filter);
            activity.runOnUiThread(() -> showResults(filter, result));
        }).start();
    }

    /** Only the answer for the text still in the field fills the list. */
    private void showResults(String filter, Pair<Boolean, JSONObject> result)
    {
        if (!result.first || !filter.equals(field.editText.getText().toString()))
        {
            return;
        }
        JSONArray registrations = result.second.optJSONArray("registrations");
        items.clear();
        for (int i = 0; registrations != null && i < registrations.length(); i++)
        {
            items.add(registrations.optJSONObject(i));
        }
        adapter.notifyDataSetChanged();
    }
}

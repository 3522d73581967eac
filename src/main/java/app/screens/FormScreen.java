package app.screens;

import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;

import app.api.ApiClient;
import app.base.BaseScreen;

import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.FormFieldView2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A screen with one search field whose suggestions come from the server: each edit sends the text
 * to screen_data.search_url and the "results" of the answer become the field's suggestions. The
 * result whose name is in the field is the one picked (formJson).
 */
public class FormScreen extends BaseScreen {
    /** The search field: the screen's first text field. */
    protected FormFieldView2 formField;
    /** The results of the last search. */
    protected List<JSONObject> fieldsArray = new ArrayList<>();
    /** The search running, if any. */
    protected AsyncTask loadTask;
    /** The picked result, or null while the text matches none. */
    protected JSONObject formJson;

    @Override
    public void bindScreen(Screen screen) {
        super.bindScreen(screen);
        formField = null;
        for (Field2 field : screen.fields) {
            if (field.view instanceof FormFieldView2 && ((FormFieldView2) field.view).editText != null) {
                formField = (FormFieldView2) field.view;
                break;
            }
        }
        if (formField != null) {
            formField.editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    onSearchTextChanged(s.toString());
                }
            });
        }
    }

    private void onSearchTextChanged(String text) {
        formJson = null;
        for (int i = 0; i < fieldsArray.size(); i++) {
            if (getFieldNameAt(i).equals(text)) {
                formJson = fieldsArray.get(i);
                return;
            }
        }
        cancelPendingLoad(screen.name);
        Object url = SdkUtils.getScreenDataValue(screen, "search_url");
        if (text.trim().isEmpty() || url == null) {
            return;
        }
        formField.showProgress();
        loadTask = new SearchTask(url.toString(), text).execute();
    }

    /**
     * The name shown for the result at the index.
     */
    public String getFieldNameAt(int index) {
        return fieldsArray.get(index).optString("name");
    }

    /**
     * Why the form can't go on with the field's action (a validation message), or null when it
     * can.
     */
    public String getFieldState(Field2 field) {
        return validateForm(field);
    }

    /**
     * Drops the search running for the screen.
     */
    public void cancelPendingLoad(String screenId) {
        if (loadTask != null && formField != null) {
            formField.hideProgress();
        }
        loadTask = null;
    }

    private class SearchTask extends AsyncTask<Void, Void, Pair<Boolean, ?>> {
        private final String url;
        private final String query;

        SearchTask(String url, String query) {
            this.url = url;
            this.query = query;
        }

        @Override
        protected Pair<Boolean, ?> doInBackground(Void... voids) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("query", query);
            return ApiClient.getInstance(hostActivity, ApiClient.requestToken)
                    .makeApiCall(ApiClient.HttpMethod.POST, url, params, false);
        }

        @Override
        protected void onPostExecute(Pair<Boolean, ?> result) {
            if (loadTask != this) {
                return;
            }
            loadTask = null;
            formField.hideProgress();
            fieldsArray.clear();
            ArrayList<String> names = new ArrayList<>();
            JSONArray results = result.first && result.second instanceof JSONObject
                    ? ((JSONObject) result.second).optJSONArray("results") : null;
            for (int i = 0; results != null && i < results.length(); i++) {
                JSONObject item = results.optJSONObject(i);
                if (item != null) {
                    fieldsArray.add(item);
                    names.add(getFieldNameAt(fieldsArray.size() - 1));
                }
            }
            formField.setAutocompleteFieldData(names);
        }
    }
}

// Stands in for the Matomo (Piwik) Android tracking SDK (org.matomo.sdk, served by no registry): the per-app entry point holding the tracking preferences.
package org.matomo.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class Matomo {

    private static Matomo instance;

    private final Context context;

    private Matomo(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized Matomo getInstance(Context context) {
        if (instance == null) {
            instance = new Matomo(context);
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public SharedPreferences getPreferences() {
        return context.getSharedPreferences("org.matomo.sdk", Context.MODE_PRIVATE);
    }
}

/*
 * Lets the user choose the API server from a settings modal and applies the choice. bindScreen
 * shows the current base URL in the currentServer field's title. The switchServer action calls
 * applyServerUrl, and any other action goes to the base class. applyServerUrl reads the
 * environment choice and, for the three "Other" choices and AWS, builds the URL from further form
 * fields. When the result differs from the current base URL, the new URL is stored, session and
 * startup state are reset and the app reloads.
 */
package app.screens;

import app.base.BaseScreen;

import android.view.View;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.BackgroundDownloader;
import com.gardafen.members.sdk.views.FormFieldView2;

import app.api.ApiClient;
import app.ui.FieldWidget;

public final class ServerSettingsScreen extends BaseScreen {

    @Override
    public void bindScreen(Screen act)
    {
        Field2 currentServerField = Field2.getFieldByName(act.fields, "currentServer");
        if (currentServerField != null)
            currentServerField.title = "Current Server:\n" + ApiClient.baseUrl;

        super.bindScreen(act);
    }

    @Override
    public void onActionPressed(String action)
    {
        // action must be non-null here because equals is called on it.
        if (action.equals("switchServer"))
        {
            applyServerUrl();
        }
        else
        {
            super.onActionPressed(action);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////

    private void applyServerUrl()
    {
        View view = views.get("environment");
        if (!(view instanceof FieldWidget))
        {
            // Without an environment widget the method returns early, so the modal is not
            // dismissed either.
            return;
        }

        FieldWidget envFieldWidget = (FieldWidget) view;
        // The picked value is either a full URL or one of the keywords below; any other value is
        // used unchanged as the URL.
        String serverUrl = envFieldWidget.getFieldValue().toString();
        if (serverUrl.equals("Other"))
        {
            View view2 = views.get("other_server");
            if (view2 instanceof FormFieldView2)
            {
                FormFieldView2 otherFieldView = (FormFieldView2) view2;
                // If other_server is not a FormFieldView2, serverUrl stays the keyword itself.
                serverUrl = otherFieldView.getFieldValue();
            }
        }
        else if (serverUrl.equals("Other-Cervalis"))
        {
            View view2 = views.get("other_cervalis_server");
            if (view2 instanceof FormFieldView2)
            {
                FormFieldView2 otherFieldView = (FormFieldView2)view2;
                serverUrl = otherFieldView.getFieldValue();

                // The typed value is only the server name, and it is inserted into a fixed host
                // pattern.
                serverUrl = "https://mobile-api-" + serverUrl + ".service.example/";
            }
        }
        else if (serverUrl.equals("Other-Cervalis-VPN"))
        {
            View view2 = views.get("other_cervalis_vpn_server");
            if (view2 instanceof FormFieldView2)
            {
                FormFieldView2 otherFieldView = (FormFieldView2)view2;
                serverUrl = otherFieldView.getFieldValue();

                serverUrl = "https://" + serverUrl + "-mobile-api.dev.us3.service.example/";
            }
        }
        else if (serverUrl.equals("AWS"))
        {
            // Without a server name and cluster the server stays as it was.
            serverUrl = ApiClient.baseUrl;
            View awsFieldWidget = views.get("aws_server_name");
            View awsClusterWidget = views.get("aws_server_cluster");

            if (awsFieldWidget instanceof FormFieldView2 && awsClusterWidget instanceof FormFieldView2)
            {
                FormFieldView2 awsServerEditView = (FormFieldView2) awsFieldWidget;
                String awsServerName = awsServerEditView.getFieldValue();

                FormFieldView2 awsClusterEditView = (FormFieldView2) awsClusterWidget;
                String awsServerCluster = awsClusterEditView.getFieldValue();

                if (awsServerName != null && awsServerName.isEmpty() == false)
                {
                    if (awsServerCluster != null && awsServerCluster.isEmpty() == false)
                    {
                        // The cluster value "other" switches to reading the free-text cluster
                        // field instead.
                        if (awsServerCluster.equals("other") == true)
                        {
                            awsClusterWidget = views.get("other_aws_server_cluster");
                            if (awsClusterWidget instanceof FormFieldView2)
                            {
                                FormFieldView2 awsOtherClusterEditView = (FormFieldView2) awsClusterWidget;
                                awsServerCluster = awsOtherClusterEditView.getFieldValue();
                            }
                        }

                        //Apply AWS format
                        serverUrl = "https://mobile-api." + awsServerName + "." + awsServerCluster + ".service-cloud.example/";
                    }
                }
            }
        }

        // An unchanged URL skips all of the reset steps below.
        if (serverUrl.equals(ApiClient.baseUrl) == false)
        {
            ApiClient.baseUrl = serverUrl;
            // Persisted under pref_server so the chosen server is stored.
            SdkCore.putPrefString("pref_server", serverUrl);
            SdkCore.piwikTracker = null;

            // Both screen-retrieval prefs are set to -1 along with the tracker, startup status and
            // session resets, all before reloadApp runs.
            SdkCore.putPrefLong("pref_last_screens_retrieval", -1L);

            SdkCore.putPrefLong("pref_last_screens_logged_in__retrieval", -1L);
            SdkCore.deviceUtils.setStatus(BackgroundDownloader.AppStartupStatus.APP_STARTUP_STATUS_NOT_READY);
            activity.resetSession();
            SdkCore.config.clearSession();
            activity.reloadApp();
        }

        // The screen (a modal) is closed by the parent navigation whether or not the URL changed.
        navigator.getParentController().dismissModal();
    }
}

/*
 * Carries out a RequestRunnable's action on the thread that runs it. With showHud set, it hands
 * the action to the activity's HUD along with the screen chosen by screenForAction. Otherwise it
 * rebuilds the screen's request context from the form, adds the member ID and starts a RequestTask
 * with the action value as its only argument.
 */
package app.base;

import android.view.View;

import app.api.ApiClient;
import app.ui.TdLog;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.views.CallToActionView;

@Instrumented
class RequestDispatchRunnable implements Runnable {
    final RequestRunnable requestRunnable;

    RequestDispatchRunnable(RequestRunnable requestRunnable) {
        this.requestRunnable = requestRunnable;
    }

    @Override
    public void run() {

        if (this.requestRunnable.action.value.startsWith("/")) {
            // Removes one leading slash, so "/members/list" becomes "members/list"; this changes
            // the shared Action, so later runs see the stripped value.
            this.requestRunnable.action.value = this.requestRunnable.action.value.replaceFirst("\\/", "");
        }

        if (requestRunnable.showHud) {

            String message = SdkCore.sessionListener.getLocalizedString("Loading");
            String title = null;

            if (requestRunnable.action.data != null && requestRunnable.action.data.has("message")) {
                message = requestRunnable.action.data.optString("message");
            }

            if (requestRunnable.action.data != null && requestRunnable.action.data.has("title")) {
                title = requestRunnable.action.data.optString("title");
            }

            // Without a title the message moves up to become the title; data {message: "Saving"}
            // gives title "Saving" and no message, and no data at all makes the localized Loading
            // string the title.
            if (title == null) {
                title = message;
                message = null;
            }

            TdLog.logInfo(this, " showing HUD view : " + message);

            MainActivity activity = requestRunnable.screen.activity;

            // Go to new screen
            BaseScreen nextScreen = requestRunnable.screen.screenForAction(requestRunnable.action);
            activity.showHud(
                    nextScreen,
                    title,
                    message,
                    requestRunnable.screen.requestContext.values, requestRunnable.action, requestRunnable.field);

            // A CallToActionView that triggered the request has its inline loading hidden once the
            // HUD is shown.
            if (requestRunnable.field != null && requestRunnable.field.view != null && requestRunnable.field.view instanceof CallToActionView) {
                CallToActionView callToActionView = (CallToActionView) requestRunnable.field.view;
                callToActionView.hideLoading();
            }

        } else {
            requestRunnable.screen.requestContext = requestRunnable.screen.buildFormData();
            User currentUser = SdkCore.currentUser;

            if (currentUser != null) {
                // The member ID is parsed as an int, so a non-numeric ID throws
                // NumberFormatException here.
                requestRunnable.screen.requestContext.values.put("logged_in_member_id", Integer.parseInt(currentUser.getMemberID()));
            }

            ApiClient.HttpMethod httpMethod = ApiClient.HttpMethod.POST;

            // Only the exact string "GET" selects GET; a null or any other method posts.
            if (requestRunnable.action.method != null && requestRunnable.action.method.equals("GET"))
                httpMethod = ApiClient.HttpMethod.GET;

            AsyncTaskInstrumentation.execute(requestRunnable.screen.new RequestTask(requestRunnable.field, httpMethod),
                    new String[]{requestRunnable.action.value});

        }
    }
}

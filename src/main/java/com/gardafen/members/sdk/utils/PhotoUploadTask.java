package com.gardafen.members.sdk.utils;

import android.os.AsyncTask;
import android.util.Pair;
import android.view.ViewGroup;

import app.api.FieldsUpdateEvent;
import app.screens.PhotoUploadScreen;
import app.ui.TdLog;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.ProgressRequestBody;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Uploads the photo of a PhotoUploadScreen (multipart, to the screen action's URL, with the
 * screen's flow values), widening the screen's progress bar across its add button as the bytes
 * go out. The server's answer is handed to the screen (and to the screen it was opened from).
 */
public final class PhotoUploadTask extends AsyncTask<HashMap, Integer, Pair<Boolean, ?>> {

    private final PhotoUploadScreen screen;

    public PhotoUploadTask(PhotoUploadScreen screen) {
        this.screen = screen;
    }

    @Override
    protected void onPreExecute() {
        publishProgress(0);
    }

    @Override
    protected Pair<Boolean, ?> doInBackground(HashMap... params) {
        String url = screen.screen.action != null && screen.screen.action.value != null && !screen.screen.action.value.isEmpty()
                ? screen.screen.action.value : "photo_uploads";
        final long total = Math.max(1, screen.photo.fileSize);
        return SdkCore.config.uploadMultipart(url, screen.photo, screen.flowData.values, new ProgressRequestBody.ProgressListener() {
            @Override
            public void transferred(long num) {
                publishProgress((int) Math.min(100, num * 100 / total));
            }
        });
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (screen.progressIndicator == null || screen.addButton == null) {
            return;
        }
        ViewGroup.LayoutParams params = screen.progressIndicator.getLayoutParams();
        if (params != null) {
            params.width = screen.addButton.getWidth() * values[0] / 100;
            screen.progressIndicator.setLayoutParams(params);
        }
    }

    @Override
    protected void onPostExecute(Pair<Boolean, ?> result) {
        if (result != null && result.first && result.second instanceof JSONObject) {
            FieldsUpdateEvent event = new FieldsUpdateEvent(screen.addButton, (JSONObject) result.second);
            screen.onFieldsUpdated(event);
            if (screen.parentScreen instanceof AttachmentPicker2.JsonCallback) {
                ((AttachmentPicker2.JsonCallback) screen.parentScreen).onResult((JSONObject) result.second);
            } else if (screen.parentScreen != null) {
                screen.parentScreen.onFieldsUpdated(event);
            }
        } else {
            TdLog.logError(this, "photo upload failed: " + (result != null ? result.second : null));
            publishProgress(0);
            screen.activity.showAlert(PhotoUploadScreen.UPLOAD_ERROR);
        }
    }
}

/*
 * Lets the user add an image. bindScreen creates the attachment picker and hooks the screen's
 * addImageButton, so a tap opens the picker with options read from that field's params. A chosen
 * file is handed to a PhotoModal screen, which is shown as a modal. The fragment puts itself into
 * that modal's data as a JsonCallback, and onResult steps back and pushes the ImageUploadComplete
 * screen.
 */
package app.screens;

import app.base.BaseScreen;

import android.view.View;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.AttachmentPicker2;
import com.gardafen.members.sdk.views.OnActionListener;

import app.ui.FieldWidget;
import app.ui.TdLog;

import org.json.JSONObject;

public final class ImageUploadFragment extends BaseScreen
    implements AttachmentPicker2.JsonCallback {
private AttachmentPicker2 attachmentPicker;

private void handlePhotoField(Field2 field, Field2 params) {
    applyPhotoOptions(field);
}

    private void showPhotoModal(Photo photo) {
        // If the SDK has no PhotoModal screen, the picked photo is dropped without showing
        // anything.
        final Screen photoModal = SdkCore.sdkHelper.findByName("PhotoModal");
        if (photoModal == null) return;

        photoModal.data.put("photo_data", photo);
        photoModal.data.put("photo_modal_action_data", this);

        PhotoUploadScreen df = new PhotoUploadScreen();
        df.screen = photoModal;
        // The modal takes this screen's bar color and params so it matches the screen that opened
        // it.
        photoModal.barColor = screen.barColor;
        df.parentScreen = this;
        photoModal.params = screen.params;

        if (flowData.values.containsKey("member_id")) {
            TdLog.logDebug(ImageUploadFragment.this, "adding, member_id to params: " + flowData.values.get("member_id"));
            // maintain member id if available
            df.flowData.values.put("member_id", flowData.values.get("member_id"));
        }

        // When a modal is already showing with its own navigator, the new modal is stacked on that
        // one rather than on the activity's navigator.
        if (activity != null) {
            if (activity.navigator.modalScreen != null && activity.navigator.modalScreen.navigator != null) {
                activity.navigator.modalScreen.navigator.showModal(df, null);
            } else {
                activity.navigator.showModal(df, null);
            }
        }
    }

private void applyPhotoOptions(Field2 field) {
    // The first flag is true when the field's params contain TDFieldOptionShowFilePicker, and the
    // second when they contain TDFieldOptionSuppressPhotoOptions.
    attachmentPicker.showPickerWithFlags(field.params.contains("TDFieldOptionShowFilePicker")
            , field.params.contains("TDFieldOptionSuppressPhotoOptions"));
}

    private void showUploadCompleteScreen() {
        BaseScreen completeScreen = Screen.loadScreenByName(activity, "ImageUploadComplete");
        if (completeScreen != null) {
            // Going back first closes the current top screen, so the completion screen is pushed
            // in its place. Without that screen the user is still taken back.
            activity.onBackPressed();
            navigator.pushScreen(completeScreen, true);
        } else {
            TdLog.logError(this, "showUploadCompleteScreen error: ImageUploadComplete not found");
            activity.onBackPressed();
        }
    }


    @Override
    public void bindScreen(Screen screenData) {
        super.bindScreen(screenData);

        // The picker must exist before the button can be tapped, since applyPhotoOptions calls it
        // without a null check.
        attachmentPicker = new AttachmentPicker2(activity, new AttachmentPicker2.ResultListener() {
            @Override
            public void onFileSelected(Photo photo) {
                showPhotoModal(photo);
            }
        });

        View addImage = views.get("addImageButton");
        // If addImageButton is missing or is not a FieldWidget, no click handler is set and the
        // picker is never opened.
        if (addImage instanceof FieldWidget) {
            final Field2 field = ((FieldWidget) addImage).getField();
            field.clickActionListener =
                    new OnActionListener() {
                        @Override
                        public void onAction(Field2 f) {
                            handlePhotoField(field, f);
                        }
                    };
        }
    }

    @Override
    public void onResult(JSONObject json) {
        showUploadCompleteScreen();
    }
}

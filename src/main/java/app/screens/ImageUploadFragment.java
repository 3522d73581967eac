package app.screens;

import app.base.BaseScreen;

import android.view.View;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.AttachmentPicker;
import com.gardafen.members.sdk.utils.AttachmentPicker2;
import com.gardafen.members.sdk.views.OnActionListener;

import app.ui.FieldWidget;
import app.ui.TdLog;

import org.json.JSONObject;

/**
 * Lets the user pick a photo, confirm it in a PhotoModal screen, and then moves on to
 * ImageUploadComplete once the JSON result arrives.
 */
public final class ImageUploadFragment extends BaseScreen
    implements AttachmentPicker.JsonCallback {
private void handlePhotoField(Field2 field, Field2 params) {
    // The params argument is not used; only the field's own options reach the picker.
    applyPhotoOptions(field);
}

    private void showPhotoModal(Photo photo) {
        final Screen photoModal = SdkCore.sdkHelper.getScreen("PhotoModal");
        // If the PhotoModal screen is missing, the picked photo is dropped without a modal.
        if (photoModal == null) return;

        photoModal.data.put("photo_data", photo);
        photoModal.data.put("photo_modal_action_data", this);

        PhotoUploadScreen df = new PhotoUploadScreen();
        df.screen = photoModal;
        photoModal.barColor = screen.barColor;
        df.actionDelegate = this;
        photoModal.params = screen.params;

        // member_id is copied into the modal's params so the upload keeps the same member.
        if (getScreenParams().values.containsKey("member_id")) {
            TdLog.debug(ImageUploadFragment.this, "adding, member_id to params: " + getScreenParams().values.get("member_id"));
            // maintain member id if available
            df.screenParams.values.put("member_id", getScreenParams().values.get("member_id"));
        }

        if (sdkController != null) {
            // When a modal with its own navigator is already open, the photo modal stacks on it,
            // otherwise it goes on the root navigator.
            if (sdkController.rootNavigator.modalScreen != null && sdkController.rootNavigator.modalScreen.navigator != null) {
                sdkController.rootNavigator.modalScreen.navigator.showModal(df, null);
            } else {
                sdkController.rootNavigator.showModal(df, null);
            }
        }
    }

private void applyPhotoOptions(Field2 field) {
    // Both flags come from option names in field.params, so a field without them uses neither.
    attachmentPicker.setOptions(field.params.contains("TDFieldOptionShowFilePicker")
            , field.params.contains("TDFieldOptionSuppressPhotoOptions"));
}

    private void showUploadCompleteScreen() {
        BaseScreen completeScreen = Screen.loadScreenByName(activity, "ImageUploadComplete");
        if (completeScreen != null) {
            // The current screen is popped before ImageUploadComplete is pushed. If that screen is
            // missing, the pop still happens.
            activity.onBackPressed();
            navigator.pushScreen(completeScreen, true);
        } else {
            TdLog.error(this, "showUploadCompleteScreen error: ImageUploadComplete not found");
            activity.onBackPressed();
        }
    }


    @Override
    public void setupScreen(Screen screenData) {
        super.setupScreen(screenData);

        attachmentPicker = new AttachmentPicker2(sdkController, new AttachmentPicker2.Callback() {
            @Override
            public void onPhotoSelected(Photo photo) {
                showPhotoModal(photo);
            }
        });

        View addImage = fieldViews.get("addImageButton");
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
    public void onJsonReceived(JSONObject json) {
        // Any received JSON counts as success; its content is not read.
        showUploadCompleteScreen();
    }
}

/*
 * Lets the member name and type a photo, then hands it back to a photo picker or uploads it.
 * prefillFields loads the Photo from photo_data and finds the name, attachment type, preview and
 * add-button fields. It shows the image or a file-type icon and attaches a progress bar to the add
 * button. If the photo can't be read, it closes the screen with a "Download Error" alert. The
 * "/photo_uploads" field action and the "addPhotoToConsult" event both lead to submitPhoto.
 */
package app.screens;

import app.api.FileResponse;
import app.base.BaseScreen;
import app.res.ColorRes2;
import app.ui.PhotoListener;

import android.os.Build;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.PhotoUploadTask;
import com.gardafen.members.sdk.views.CallToActionView;
import com.gardafen.members.sdk.views.FormFieldView2;
import com.gardafen.members.sdk.views.ImageFieldView;
import com.gardafen.members.sdk.views.PhotoPickerView;

import java.util.HashMap;

@Instrumented
public final class PhotoUploadScreen extends BaseScreen {
    /**
     * Resolved once when the class loads, so SdkCore.sessionListener must be set before this
     * screen class is first used.
     */
    public static final String UPLOAD_ERROR = SdkCore.sessionListener.getLocalizedString("Upload Error");

    /**
     * Flag to encapsulate behavior for replacing a photo.
     */
    public boolean isReplacement;
    /**
     * UUID previously associated with the photo.
     */
    public String photoUuid;
    public BaseScreen parentScreen;
    /**
     * Photo instance for the current PhotoUploadScreen.
     */
    public Photo photo;
    public CallToActionView addButton;
    /**
     * Found or created by prefillFields; it stays null when the screen has no add button view of
     * the expected type.
     */
    public View progressIndicator;
    /**
     * Both fields are looked up in prefillFields; until then the view getters return null.
     */
    private Field2 photoNameField;
    private Field2 attachmentTypeField;

    private void submitPhoto() {
        // Copies the edited values into the photo before either branch, so both the picker and the
        // upload see them.
        if (this.getAttachmentTypeView() != null) {
            photo.type = this.getAttachmentTypeView().getFieldValue();
        }
        if (this.getPhotoNameView() != null) {
            photo.title = this.getPhotoNameView().getFieldValue();
        }

        // An existing uuid or a replacement, with a picker stored under "photo_modal_action_data",
        // returns the photo to that picker without uploading.
        if ((photoUuid != null || isReplacement) && screen.data.get("photo_modal_action_data") instanceof PhotoPickerView) {
            PhotoListener listener = (PhotoListener) screen.data.get("photo_modal_action_data");
            photo.uuid = photoUuid;

            listener.onPhotoSelected(photo, isReplacement);
            // Closes this modal once the picker holds the photo.
            activity.onBackPressed();

        } else {

            if (screen.name.equals("PhotoModal")) {
                addExtraParams(flowData);
            }

            // Starts the upload task through the instrumentation wrapper with an empty parameter
            // array; the task receives this screen.
            AsyncTaskInstrumentation.execute(new PhotoUploadTask(PhotoUploadScreen.this), new HashMap[0]);
        }
    }

    private FormFieldView2 getAttachmentTypeView() {
        if (attachmentTypeField != null && attachmentTypeField.view != null && attachmentTypeField.view instanceof FormFieldView2) {
            return (FormFieldView2) attachmentTypeField.view;
        } else {
            return null;
        }
    }

    /**
     * Sets the name field's keyboard action to Done; does nothing when the view or its EditText is
     * missing.
     */
    public void configureKeyboard() {
        if (this.getPhotoNameView() == null || this.getPhotoNameView().editText == null) {
            return;
        }

        this.getPhotoNameView().editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    @Override
    public void prefillFields(Screen data) {
        // Null when the screen data has no photo_data, which makes isPhotoAvailable fail later so
        // the screen closes.
        this.photo = (Photo) data.data.get("photo_data");

        photoNameField = Field2.getFieldByName(data.fields, "photoName");
        if (this.photo != null && photoNameField != null) {
            photoNameField.text = photo.title;
            photoNameField.color = data.barColor;
        }

        attachmentTypeField = Field2.getFieldByName(data.fields, "ref_attachment_type_cd");

        FileResponse.MimeTypeResolver fileExt = this.photo != null ? photo.getFileExtension(activity) : null;
        // A null extension, as with no photo, also counts as not an image. The icon swap below
        // needs a known extension and the image preview needs an image, so neither happens.
        boolean isNotImage = !(fileExt == FileResponse.MimeTypeResolver.PNG || fileExt == FileResponse.MimeTypeResolver.GIF ||
                fileExt == FileResponse.MimeTypeResolver.JPG || fileExt == FileResponse.MimeTypeResolver.JPEG);
        Field2 photoPreviewField = Field2.getFieldByName(data.fields, "photoPreview");
        if (photoPreviewField != null && isNotImage && fileExt != null) {
            photoPreviewField.type = "webImage";
            photoPreviewField.params.add("TDFieldOptionTextAlignCenter");
            // Non-image files show a server-hosted icon for their extension instead of their
            // content.
            photoPreviewField.image = "/api/v2/images/" + fileExt.getExtension() + "_icon.png";
            photoPreviewField.text = "{400,400}";
        }

        // Runs after the preview field is rewritten so the base prefill sees its new type; the
        // steps after it read the fields' views.
        super.prefillFields(data);
        configureKeyboard();

        if (!isNotImage) {
            if (this.photo != null && photoPreviewField != null && photoPreviewField.view instanceof ImageFieldView) {
                ((ImageFieldView) photoPreviewField.view).setPhoto(this.photo);
                photoPreviewField.view.setContentDescription(SdkCore.sessionListener.getLocalizedString("Image Preview"));
            }
        }

        Field2 addButtonField = Field2.getFieldByName(data.fields, "addToConsultButton");
        if (addButtonField != null && addButtonField.view instanceof CallToActionView) {
            addButton = (CallToActionView) addButtonField.view;
            if (photoUuid != null) {
                addButton.setText(SdkCore.sessionListener.getLocalizedString("Save changes"));
            }
            addButton.setBackgroundColor(barColor);

            // The tag lookup keeps repeated prefills from stacking a second progress bar on the
            // button.
            if (addButton.getField().view.findViewWithTag("image_upload_progress_indicator") == null) {
                progressIndicator = new RelativeLayout(activity);
                int height = activity.dimenPx(ColorRes2.progressBarHeight);
                // Starts at zero width, with its height taken from the progress bar dimension
                // resource.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, height);
                progressIndicator.setLayoutParams(params);
                progressIndicator.setTag("image_upload_progress_indicator");
                progressIndicator.setBackgroundColor(barColor);
                addButton.addView(progressIndicator, 0);
            } else {
                progressIndicator = addButton.getField().view.findViewWithTag("image_upload_progress_indicator");
            }
        }

        if (!this.isPhotoAvailable(this.photo)) {
            // The close and the alert are posted through the activity's handler 500 ms later
            // rather than run during prefill.
            activity.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.navigator.popScreen(true, false, null);
                    activity.showAlert(SdkCore.sessionListener.getLocalizedString("Download Error"));
                }
            }, 500);
        }
    }

    @Override
    public void onFieldAction(Action action, Field2 field) {
        if (action.value.equals("/photo_uploads")) {
            this.submitPhoto();
        } else {
            super.onFieldAction(action, field);
        }
    }

    public FormFieldView2 getPhotoNameView() {
        if (photoNameField != null && photoNameField.view != null && photoNameField.view instanceof FormFieldView2) {
            return (FormFieldView2) photoNameField.view;
        } else {
            return null;
        }
    }

    @Override
    public void onActionPressed(String eventId) {
        if (eventId.equals("addPhotoToConsult")) {
            this.submitPhoto();
        } else {
            super.onActionPressed(eventId);
        }
    }

    public boolean isPhotoAvailable(Photo photo) {
        if (photo == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // only the content URI counts from API 29 on
            return photo.uri != null;
        }

        // Before API 29 a non-empty file path or a URI is enough; a photo with only pathTo set
        // passes here but fails on API 29 and later.
        return photo.pathTo != null && !photo.pathTo.isEmpty() || photo.uri != null;
    }
}

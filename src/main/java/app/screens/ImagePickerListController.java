/*
 * Lists image attachments read from screen_data.images as ListRow cells. The call-to-action button
 * opens an AttachmentPicker2 with flags taken from the screen params. A picked photo opens a
 * PhotoUploadScreen modal that carries the photo, this controller, the bar colour, the params and
 * any member_id. When a result arrives, the top screen is popped, the list is reloaded from the
 * data and the view scrolls back to the top.
 */
package app.screens;

import android.text.SpannableStringBuilder;

import app.cells.ListRow;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.AttachmentPicker2;
import com.gardafen.members.sdk.utils.SdkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ImagePickerListController extends ResultListScreen implements AttachmentPicker2.JsonCallback{

    private AttachmentPicker2 attachmentPicker;

    /**
     * Falls back to "PhotoModal" when modal_screen is absent or is not a String.
     */
    private String getModalScreenName() {
        Object data = SdkUtils.getScreenDataValue(screen, "modal_screen");
        return data instanceof String ? (String) data : "PhotoModal";
    }

    private void openPhotoModal(Photo photo){
        Screen modal = SdkCore.sdkHelper.findByName(getModalScreenName());
        // If no screen definition matches the name, nothing is shown.
        if(modal == null)
            return;
        modal.data.put("photo_data", photo);
        // This controller, which implements AttachmentPicker2.JsonCallback, is handed to the modal
        // through its data map.
        modal.data.put("photo_modal_action_data", this);
        PhotoUploadScreen modalScreen = new PhotoUploadScreen();
        modalScreen.screen = modal;
        modal.barColor = screen.barColor;
        modalScreen.parentScreen = this;
        // The modal gets the same params list object as this screen; the list is not copied.
        modal.params = screen.params;

        //pass member ID to modal form if available
        if( buildFormData().values.containsKey("member_id") ) {
            // buildFormData is called a second time here to read the value.
            modalScreen.flowData.values.put("member_id", buildFormData().values.get("member_id"));
        }

        // When a modal with its own navigator is already open, the new modal is stacked on that
        // navigator; otherwise it is shown on the activity navigator.
        if(activity.navigator.modalScreen != null && activity.navigator.modalScreen.navigator != null)
            activity.navigator.modalScreen.navigator.showModal(modalScreen, null);
        else
            activity.navigator.showModal(modalScreen, null);
    }

    @Override
    public void parseCells() {
        // With no list data, the existing cells are kept untouched.
        if(listData == null)
            return;
        cells.clear();
        for(int i = 0; i < listData.length(); i++) {
            JSONObject item = listData.optJSONObject(i);
            if(item == null)
                continue;
            SpannableStringBuilder details;
            String sub_label = item.optString("sub_label");
            // Without a sub_label, the row shows created_at. The " at " between date and time
            // becomes a line break, so "<date> at <time>" is shown on two lines.
            if (sub_label.isEmpty()) {
                String date = item.optString("created_at");
                String text = SdkUtils.formatIsoDate(null, date).replace(" at ", "\n");
                details = new SpannableStringBuilder(text);
            } else {
                details = new SpannableStringBuilder(sub_label);
                // A sub_label gets bold formatting on the labels before its colons.
                SdkUtils.boldLabelsBeforeColons(details, sub_label);
            }
            ListRow cell = new ListRow(item.optString("description"), details, item, this);
            cell.showCarrot = false;
            // optBoolean and optInt default to false and 0, so a row without these keys is
            // disabled and has zero ids.
            cell.enabled = item.optBoolean("user_interaction_enabled");
            cell.memberID = item.optInt("member_id");
            cell.attachmentID = item.optInt("member_attachment_id");
            cell.iconPath = item.optString("icon_download_path");

            cells.add(cell);
        }
    }

    @Override
    public void bindScreen(Screen screen) {
        super.bindScreen(screen);
        // The picker is created during binding. onCtaClicked depends on it, so binding must come
        // before the first button tap.
        attachmentPicker = new AttachmentPicker2(activity, photo -> openPhotoModal(photo));
    }

    @Override
    public String getCtaTitle() {
        Object data = SdkUtils.getScreenDataValue(screen, "footer_text");
        // Falls back to the localized "Add File" when footer_text is absent or is not a String.
        return data instanceof String ? (String) data : SdkCore.sessionListener.getLocalizedString("Add File");
    }

    @Override
    public void onResult(JSONObject data) {

        // The top screen is popped first, then the list is rebuilt from the returned data and
        // scrolled to the top.
        activity.onBackPressed();
        super.onScreenData(data);
        scrollView.scrollTo(0, 0);
    }

    @Override
    public JSONArray getScreenList() {
        Object data = screen.data.get("screen_data");
        JSONArray dataSet = null;

        // When screen_data is not a JSONObject, or has no images array, the list is null.
        if(data instanceof JSONObject)
            dataSet = ((JSONObject) data).optJSONArray("images");

        return dataSet;
    }

    @Override
    public String getEmptyTitle(boolean screenViewInitPerformed) {
        // On the ImagesList screen, the screen's own title serves as the empty-state title.
        return screen.name.equals("ImagesList") ? screen.title : super.getEmptyTitle(screenViewInitPerformed);
    }

    @Override
    public void onCtaClicked() {
        // The first flag enables the file picker and the second suppresses the photo options.
        attachmentPicker.showPickerWithFlags(screen.params.contains("TDScreenOptionShowFilePicker"), screen.params.contains("TDScreenOptionSuppressPhotoOptions"));
    }
}

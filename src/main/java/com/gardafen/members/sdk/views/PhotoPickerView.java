/*
 * Lets the user attach up to a limited number of photos to a form field, shown as a grid of
 * add-photo buttons three to a row. The constructor fixes the limit, builds every row and button
 * up front, and hides all rows after the first. Tapping an empty button opens the attachment
 * picker, whose result goes through openPhotoModal to a photo upload modal screen that is handed
 * this view; onPhotoSelected adds or replaces a photo in the list. Tapping a filled button offers
 * remove or edit. After each change refreshPhotoViews maps photos onto buttons by position and
 * shows or hides rows, and buildPhotoData turns the list into the field value.
 */
package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.utils.AttachmentPicker2;

import app.fieldfactory.FieldLayoutBuilder;

import app.res.AssetRes;
import app.res.ColorRes;
import app.res.ColorRes2;
import app.res.DrawableIds;
import app.res.IdRes;

import app.ui.ColorHelper;
import app.ui.FieldWidget;
import app.ui.FontStyles;
import app.ui.PhotoListener;
import app.ui.TdLog;

import app.screens.PhotoUploadScreen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

@Instrumented
public final class PhotoPickerView extends LinearLayout implements FieldWidget, PhotoListener
{
    public static String viewType = "photoPicker";
    /**
     * Used whenever the hidden limit field does not apply; it also decides whether the label is
     * shown.
     */
    public static int defaultPhotoLimit = 3;

    private MainActivity activity;
    private Field2 field;
    private AttachmentPicker2 imageLoader;
    private LinearLayout photoContainer;
    private FormTextLabelTextView label;
    /**
     * One horizontal LinearLayout per three photo slots, in display order; a slot's position is 3
     * * row + index in row.
     */
    private ArrayList<LinearLayout> rows = new ArrayList<LinearLayout>();
    private int photoLimit = defaultPhotoLimit;

    /**
     * photos holds the chosen photos in slot order and photoViews every button in creation order,
     * so photos.get(i) is shown on photoViews.get(i).
     */
    private ArrayList<Photo> photos = new ArrayList<Photo>();
    private ArrayList<AddPhotoButton> photoViews = new ArrayList<AddPhotoButton>();
    /**
     * Set only while saveTestPhoto runs, so its nested openPhotoModal call opens the modal instead
     * of starting another test save.
     */
    private boolean savingTestPhoto;

    /**
     * Public Constructor to use when creating this view programatically.
     *
     * @param activity -- This activity.
     * @param field    -- The field data object for this field.
     */
    public PhotoPickerView(MainActivity activity, Field2 field)
    {
        super(activity);
        this.activity = activity;
        this.field = field;
        field.view = this;
        // Each photo the picker returns is sent straight to the upload modal.
        imageLoader = new AttachmentPicker2(activity, (Photo photo) ->
        {
            openPhotoModal(photo);
        });

        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        this.setOrientation(LinearLayout.VERTICAL);

        Field2 hiddenLimitField = Field2.getFieldByName(field.screen.hiddenFields, "photo_upload_limit");

        // The hidden photo_upload_limit value overrides the default only when it is non-empty and
        // the field carries TDFieldOptionAllowMoreImages.
        if (hiddenLimitField != null && !hiddenLimitField.text.isEmpty() && field.params.contains("TDFieldOptionAllowMoreImages"))
        {
            photoLimit = Integer.parseInt(hiddenLimitField.text);
        }
        else
        {
            photoLimit = defaultPhotoLimit;
        }

        String sharePhotosText = SdkCore.sessionListener.getLocalizedString("Share up to %s photos with the doctor", photoLimit);

        if (field.title != null && field.title.length() > 0)
        {
            sharePhotosText = field.title;
        }

        label = new FormTextLabelTextView(activity);
        label.setText(sharePhotosText);

        // Reads as (non-empty text taken from the title) or (default limit): the label is added
        // when the field has its own title or the limit is the default, so a raised limit without
        // a title shows no label.
        if (sharePhotosText.length() > 0 && sharePhotosText.equals(field.title) || photoLimit == defaultPhotoLimit)
        {
            applyLabelFont();
            label.setTextColor(ColorHelper.getNamedColor(activity, "darkGray"));
            this.addView(label);
        }

        photoContainer = new LinearLayout(activity);
        photoContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        photoContainer.setOrientation(LinearLayout.VERTICAL);

        // Rows of three slots, rounded up: a limit of 5 gives ceil(1.67) = 2 rows, and the
        // container's weight sum matches the row count.
        int totalPhotoRows = (int) Math.ceil(photoLimit / 3.0);
        int remainingPhotos = photoLimit;

        photoContainer.setWeightSum(totalPhotoRows);
        this.addView(photoContainer);

        // Loop through number of rows and build views for each
        String viewColor = field.color;

        // An empty field color falls back to the screen's bar color.
        if (viewColor.isEmpty() && field.screen != null)
        {
            viewColor = field.screen.barColor;
        }

        int namedColor = ColorHelper.getNamedColor(activity, viewColor);

        for (int i = 0; i < totalPhotoRows; i++)
        {
            LinearLayout rowView = new LinearLayout(activity);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rowParams.setMargins(0, Math.round(10 * activity.getResources().getDisplayMetrics().density), 0, 0);
            rowView.setWeightSum(3);
            rowView.setLayoutParams(rowParams);
            rows.add(rowView);
            photoContainer.addView(rowView);

            // Hide empty future rows
            if (i > 0 && photos.size() < 3)
            {
                // photos is still empty during construction, so every row after the first starts
                // out GONE until refreshPhotoViews shows it.
                rowView.setVisibility(View.GONE);
            }

            // Fills each row with up to three buttons until the limit is used up; a limit of 5
            // gives 3 buttons in row 0 and 2 in row 1.
            while (rowView.getChildCount() < 3 && remainingPhotos > 0)
            {
                AddPhotoButton photoView = createPhotoView(rowView, namedColor);
                photoViews.add(photoView);

                if (SdkCore.isReady)
                {
                    // Read after the button was added, so the tag is the 1-based slot number: the
                    // second button of row 1 gets 3 * 1 + 2 = 5.
                    photoView.setTag(IdRes.resourceIdFirst, i * 3 + rowView.getChildCount());
                }

                remainingPhotos--;
            }
        }
    }

    private String getPhotoModalScreenName()
    {
        // The screen data key modal_screen names the modal to open; anything that is not a String
        // falls back to the default name.
        Object dataScreenName = SdkUtils.getScreenDataValue(field.screen, "modal_screen");

        if (dataScreenName instanceof String)
        {
            return (String) dataScreenName;
        }

        return "ConsultationPhotoModal";
    }

    /**
     * Public Documents directory on API 19 and later, Downloads before that, with a subfolder
     * named from the session's primary key. Returns null when external storage is not mounted or
     * the folder can neither be created nor found.
     */
    public static File getTestingDir()
    {
        String directoryType = Environment.DIRECTORY_DOWNLOADS;

        if (Build.VERSION.SDK_INT >= 19)
        {
            directoryType = Environment.DIRECTORY_DOCUMENTS;
        }

        File dir = new File(Environment.getExternalStoragePublicDirectory(directoryType), SdkCore.sessionListener.getPrimaryKey() + " Documents");
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (dir.mkdirs() || dir.exists())
            {
                return dir;
            }
        }

        return null;
    }


    public static boolean attach(MainActivity act, ViewGroup grp, Field2 fld, int idx)
    {
        PhotoPickerView phView = new PhotoPickerView(act, fld);

        // The returned flag is whatever addFieldToGroup reports.
        boolean added = FieldLayoutBuilder.Companion.addFieldToGroup(act, grp, idx, phView, fld);

        FieldLayoutBuilder.Companion.applyFieldMargins(act, fld);

        return added;
    }

    private void openPhotoModal(Photo photoDetails)
    {
        Screen modalScreen = null;

        // When SdkCore.isReady, saveTestPhoto runs first and opens the modal with the test photo.
        if (SdkCore.isReady && !savingTestPhoto)
        {
            // The flag makes the nested call from saveTestPhoto take the else branch, and finally
            // clears it even if the save throws; the photo passed in here is not used on this
            // path.
            savingTestPhoto = true;
            try
            {
                saveTestPhoto();
            }
            finally
            {
                savingTestPhoto = false;
            }
            return;
        }
        else
        {
            modalScreen = SdkCore.sdkHelper.findByName(getPhotoModalScreenName());
        }

        // No modal opens when no screen with that name is found.
        if (modalScreen == null)
        {
            return;
        }

        // The modal screen receives the photo and this view through its data map.
        modalScreen.data.put("photo_data", photoDetails);
        modalScreen.data.put("photo_modal_action_data", this);

        PhotoUploadScreen fromScreen = new PhotoUploadScreen();
        fromScreen.screen = modalScreen;
        fromScreen.photoUuid = photoDetails.uuid;
        // Replacement mode follows TDFieldOptionSendBase64, the option that also lets
        // buildPhotoData include image_base64.
        fromScreen.isReplacement = field.params.contains("TDFieldOptionSendBase64");
        String barColor = field.screen.barColor;

        if (barColor != null)
        {
            fromScreen.screen.barColor = barColor;
        }

        // When a modal with its own navigator is already showing, the new modal is stacked on that
        // navigator rather than on the activity's.
        if (activity.navigator.modalScreen != null && activity.navigator.modalScreen.navigator != null)
        {
            activity.navigator.modalScreen.navigator.showModal(fromScreen, null);
        }
        else
        {
            activity.navigator.showModal(fromScreen, null);
        }
    }


    /**
     * Decodes the bundled testing drawable, writes it as testingimage.png into getTestingDir() and
     * opens the modal with a Photo built from that file's path. PNG is lossless, so compress
     * ignores the quality value 85. If the file cannot be opened or written, no modal opens.
     */
    @SuppressLint("WrongThread")
    private void saveTestPhoto()
    {
        Resources res = this.activity.getResources();
        Bitmap bm = BitmapFactoryInstrumentation.decodeResource(res, DrawableIds.testingImage);

        try
        {
            String filename = "testingimage.png";
            File file = new File(getTestingDir(), filename);
            FileOutputStream out = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.PNG, 85, out);
            out.flush();
            out.close();

            Photo testPhotoObject = new Photo(file.getAbsolutePath(), "", null);
            openPhotoModal(testPhotoObject);
        }
        catch (FileNotFoundException ex)
        {

        }
        catch (IOException e)
        {

        }
    }

    private void applyLabelFont()
    {
        if (label != null)
        {
            FontStyle.setFont(label, FontStyles.fieldTitleLabelFont());
        }
    }

    /**
     * Shows the options dialog for the filled slot at position, which is also the index into
     * photos. Remove deletes that photo and refreshes the grid; Edit, offered unless
     * TDFieldOptionDisableEdit is set, reopens the upload modal with the existing photo. Both
     * close the dialog afterwards.
     */
    private void showPhotoMenu(final int position)
    {
        Dialog dlg = activity.createDialog();
        dlg.show();

        TextView cancel = (TextView) dlg.findViewById(AssetRes.dialogTitle);
        // The view found under dialogTitle is hidden, so the dialog shows only its options and the
        // cancel button.
        cancel.setVisibility(View.GONE);

        TextView tv = (TextView) dlg.findViewById(AssetRes.dialogCancelButton);
        tv.setOnClickListener(new OnClickListener()
        {
            public void onClick(View view)
            {
                activity.dismissDialog();
            }
        });

        RadioGroup rg = (RadioGroup) dlg.findViewById(AssetRes.dialogOptionsGroup);

        RadioButton remove = SdkUtils.createRadioButton(activity);
        remove.setText(SdkCore.sessionListener.getLocalizedString("Remove Photo"));
        remove.setTextColor(getResources().getColor(ColorRes.removeActionText));
        remove.setOnClickListener(new OnClickListener()
        {
            public void onClick(View view)
            {
                photos.remove(position);
                refreshPhotoViews();

                activity.dismissDialog();
            }
        });

        rg.addView(remove);

        if (!field.params.contains("TDFieldOptionDisableEdit"))
        {
            RadioButton replace = SdkUtils.createRadioButton(activity);
            replace.setText(SdkCore.sessionListener.getLocalizedString("Edit Photo"));
            replace.setOnClickListener(new OnClickListener()
            {
                public void onClick(View view)
                {
                    openPhotoModal(photos.get(position));

                    activity.dismissDialog();
                }
            });

            rg.addView(replace);
        }
    }

    /**
     * Buttons with a matching photo get a preview and the rest are reset. Then rows are shown for
     * the filled slots plus one empty slot, and all later rows become GONE.
     */
    private void refreshPhotoViews()
    {
        int parentWidth = 0;
        int remainingPhotos;

        for (AddPhotoButton photoView : photoViews)
        {
            if (photoViews.indexOf(photoView) < photos.size())
            {
                Photo pd = photos.get(photoViews.indexOf(photoView));

                // A button not yet laid out reuses the last non-zero width seen, or 0 if no
                // earlier button had one.
                if (photoView.getWidth() != 0)
                {
                    parentWidth = photoView.getWidth();
                }

                AttachmentPicker2.loadPreview(getContext(), parentWidth, photoView, pd.uri, pd.pathTo);
            }
            else
            {
                photoView.reset();
            }
        }

        // Filled slots plus one add slot. With 4 photos this is 5: row 0 has 5 left and is only
        // made visible; row 1 has 2 left, so children 0 and 1 are shown and child 2 is hidden; the
        // count then drops below zero and any later rows become GONE.
        remainingPhotos = photos.size() + 1;

        int row;

        for (row = 0; remainingPhotos > 0 && row < rows.size(); remainingPhotos -= 3, row++)
        {
            rows.get(row).setVisibility(View.VISIBLE);

            // A count of 3 makes 3 % 3 = 0 children visible here; in rows after the first the
            // branch below shows the third child in that case.
            if (remainingPhotos < 4)
            {
                for (int i = 0; i < remainingPhotos % 3; i++)
                {
                    rows.get(row).getChildAt(i).setVisibility(View.VISIBLE);
                }
            }

            // hide or show second add photo button depending on state of photos
            if (row > 0 && rows.get(row).getChildCount() == 3)
            {
                if (remainingPhotos == 1)
                {
                    rows.get(row).getChildAt(2).setVisibility(View.INVISIBLE);
                    rows.get(row).getChildAt(1).setVisibility(View.INVISIBLE);
                }
                else if (remainingPhotos == 2)
                {
                    rows.get(row).getChildAt(2).setVisibility(View.INVISIBLE);
                }
                else if (remainingPhotos == 3)
                {
                    rows.get(row).getChildAt(2).setVisibility(View.VISIBLE);
                }
            }
        }

        while (row < rows.size())
        {
            rows.get(row).setVisibility(View.GONE);
            row++;
        }
    }

    @Override
    public void onPhotoSelected(final Photo paramPhotoData, boolean isReplacement)
    {
        // Encoding runs on a separate thread, and the list update below waits for it to finish
        // so base64 and base64hashCode are set.
        if (isReplacement)
        {
            Thread t = new Thread(new Runnable()
            {
                public void run()
                {
                    encodeBase64(paramPhotoData);
                }
            }, "td__getBase64String");

            t.start();
            try
            {
                // join makes the caller wait until encoding finishes; if interrupted, the
                // interrupt flag is restored and the list is updated without waiting further.
                t.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }

        // Walks backwards so removals do not shift items not yet visited. A replacement matches by
        // the hash of the encoded image, any other photo by uuid, and every match is removed
        // before the new photo is appended at the end.
        for (int i = photos.size() - 1; i >= 0; i--)
        {
            Photo pd = photos.get(i);

            if (isReplacement)
            {
                if (pd.base64hashCode == paramPhotoData.base64hashCode)
                {
                    photos.remove(pd);
                }
            }
            else if (pd.uuid.equals(paramPhotoData.uuid))
            {
                photos.remove(pd);
            }
        }

        photos.add(paramPhotoData);
        refreshPhotoViews();
    }

    @Override
    public void refreshLayout()
    {
        applyLabelFont();
    }

    @Override
    public int getBottomMargin()
    {
        return getResources().getDimensionPixelSize(ColorRes2.colorAltC0);
    }

    @Override
    public Field2 getField()
    {
        return field;
    }

    @Override
    public Object getFieldValue()
    {
        // A map from field.name to the photo list, without local file paths.
        return buildPhotoData(false);
    }

    @Override
    public void clearValue()
    {

    }

    /**
     * Returns the field itself, not a copy, so changes made by callers show up in this view's
     * list.
     */
    public ArrayList<Photo> getPhotosArray()
    {
        return photos;
    }

    /**
     * Appends one button to the row; the button for the third slot (two children already) is built
     * with false, the others with true. All buttons share photoClickListener.
     */
    public AddPhotoButton createPhotoView(LinearLayout linearLayout, int namedColor)
    {
        AddPhotoButton photoView;

        if (linearLayout.getChildCount() == 2)
        {
            photoView = new AddPhotoButton(activity, false, namedColor);
            photoView.setOnClickListener(photoClickListener);
        }
        else
        {
            photoView = new AddPhotoButton(activity, true, namedColor);
            photoView.setOnClickListener(photoClickListener);
        }

        linearLayout.addView(photoView);

        return photoView;
    }

    /**
     * Streams the photo in 10 KiB chunks through a Base64OutputStream into memory, then stores the
     * text and its String hashCode on the Photo. Closing b64out before reading flushes the last
     * partial group and its padding. Any failure is logged and leaves base64 and base64hashCode as
     * they were.
     */
    public void encodeBase64(Photo photoData)
    {
        try (InputStream fis = AttachmentPicker2.openUploadStream(activity, photoData))
        {
            byte[] bytes = new byte[10 * 1024];

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Base64OutputStream b64out = new Base64OutputStream(out, Base64.DEFAULT);

            int count;
            while ((count = fis.read(bytes)) != -1)
            {
                b64out.write(bytes, 0, count);
            }

            b64out.close();

            photoData.base64 = out.toString();
            photoData.base64hashCode = photoData.base64.hashCode();
        }
        catch (Exception e)
        {
            TdLog.logError(this, "error encoding base64");
        }
    }

    /**
     * Builds one map per photo: uuid and description (null becomes an empty string), uri only when
     * set, the file path only when includePath is true, and image_base64 only when
     * TDFieldOptionSendBase64 is set and the photo was encoded. The list is wrapped in a
     * single-entry map keyed by field.name.
     */
    public HashMap buildPhotoData(boolean includePath)
    {
        ArrayList<Object> photoData = new ArrayList<Object>();

        for (Photo photo : photos)
        {
            HashMap photoMap = new HashMap();

            String uuid = photo.uuid;

            if (uuid == null)
            {
                uuid = "";
            }

            photoMap.put("uuid", uuid);

            String title = photo.title;

            if (title == null)
            {
                title = "";
            }

            photoMap.put("description", title);

            if (photo.uri != null)
            {
                photoMap.put("uri", photo.uri);
            }

            if (includePath)
            {
                photoMap.put("image", photo.pathTo);
            }

            if (field.params.contains("TDFieldOptionSendBase64") && photo.base64 != null)
            {
                photoMap.put("image_base64", photo.base64);
            }

            photoData.add(photoMap);
        }


        HashMap justPhotos = new HashMap();
        justPhotos.put(field.name, photoData);
        return justPhotos;
    }

    @Override
    public void setFieldValue(Object value)
    {
        // Expects a HashMap whose attached_images entry is an ArrayList of maps with image,
        // description, uuid and optionally a Uri under uri; any other value is ignored. Photos are
        // appended to the current list, not put in its place.
        if (!(value instanceof HashMap))
        {
            return;
        }

        Object attachedImagesArray = ((HashMap<String, Object>) value).get("attached_images");

        if (!(attachedImagesArray instanceof ArrayList))
        {
            return;
        }

        for (HashMap<String, Object> attachedImage : (ArrayList<HashMap<String, Object>>) attachedImagesArray)
        {
            Photo photo = new Photo((String) attachedImage.get("image"), (String) attachedImage.get("description"), (String) attachedImage.get("uuid"));

            Object uri = attachedImage.get("uri");

            if (uri instanceof Uri)
            {
                photo.uri = (Uri) uri;
            }

            photos.add(photo);
        }

        // Wait for layout to finalize so views don't have zero width
        photoContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // Refreshes only once the container has a non-zero width, so previews get a real
                // size, then removes itself so later layouts do not refresh again.
                if (photoContainer.getWidth() != 0)
                {
                    refreshPhotoViews();
                    photoContainer.removeOnLayoutChangeListener(this);
                }
            }
        });
    }

    /**
     * The slot index is 3 * row + position within the row, matching the photos index. A filled
     * button opens the remove/edit menu; an empty one opens the picker with
     * TDFieldOptionShowFilePicker and TDFieldOptionSuppressPhotoOptions as flags.
     */
    private View.OnClickListener photoClickListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            int index = -1;

            for (int i = 0; i < rows.size(); i++)
            {
                LinearLayout l = rows.get(i);

                if (l.indexOfChild(view) != -1)
                {
                    index = 3 * i + l.indexOfChild(view);
                    break;
                }
            }

            activity.hideKeyboard();

            if (((AddPhotoButton) view).hasImage())
            {
                showPhotoMenu(index);
            }
            else
            {
                imageLoader.showPickerWithFlags(field.params.contains("TDFieldOptionShowFilePicker"), field.params.contains("TDFieldOptionSuppressPhotoOptions"));
            }
        }
    };
}

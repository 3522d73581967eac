/*
 * Lets a user attach a file from the camera, the photo library or the system document picker, and
 * hands each result to a ResultListener as a Photo. showPicker stores the PickOptions and shows a
 * radio-button dialog whose enabled options run takePhoto, pickImage or pickDocument. Each of
 * those starts an external activity with its own request code and registers a result listener on
 * MainActivity. That listener fills in a Photo's path, uri, upload name and type before calling
 * onFileSelected. The activity's awaitingExternalResult flag is raised while an external screen is
 * open and lowered when its result comes back. Static helpers resolve display names and
 * extensions, load a preview into an ImageView and open an upload stream for a picked Photo.
 */
package com.gardafen.members.sdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.exifinterface.media.ExifInterface;

import androidx.core.content.FileProvider;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.gardafen.members.sdk.AttachmentCallbacks;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Photo;

import app.api.FileResponse.MimeTypeResolver;
import app.res.DrawableIds;
import app.ui.RadioClickListener;
import app.ui.TdLog;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@Instrumented
public class AttachmentPicker2 {

	/**
	 * Receives each Photo only after a successful result; a cancelled or failed launch never
	 * reaches it.
	 */
	private ResultListener callback;

	private MainActivity activity;

	/**
	 * Absolute path of the temp file a legacy camera capture writes into, set before the camera
	 * starts and reset to null by deliverPhoto; a scoped capture never sets it, so its Photo has a
	 * null path and the uri holds the image.
	 */
	private String pendingPhotoPath;

	/**
	 * Set by showPicker and read by pickDocument for its extensions, so showPicker must run before
	 * a document pick.
	 */
	private PickOptions options = null;

	/**
	 * Optional, and left null by the two-argument constructor; when null, a document of an
	 * unsupported type is dropped without any notice.
	 */
	private ErrorListener errorListener;

	public AttachmentPicker2(MainActivity activity, ResultListener callback) {
		this(activity, callback, null);
	}

	public AttachmentPicker2(MainActivity activity, ResultListener callback, ErrorListener errorListener) {

		this.activity = activity;
		this.callback = callback;
		this.errorListener = errorListener;
	}

	/**
	 * Maps each requested extension to a MimeTypeResolver, skipping unknown ones, and builds both
	 * the "|"-joined type string and the EXTRA_MIME_TYPES array from the same list. With
	 * extensions ["pdf", "xyz"] and only "pdf" known, filterTypes holds one entry and the filter
	 * is that single MIME type. The same filterTypes list is captured by the result listener to
	 * validate the picked file.
	 */
	private void pickDocument() {
		if (activity != null) {
			activity.awaitingExternalResult = true;
		}


		List<String> extensions = options.getExtensions();

		String filter = "";
		List<MimeTypeResolver> filterTypes = new ArrayList<>();

		for (int i = 0; i < extensions.size(); i++) {
			String ext = extensions.get(i).toLowerCase();
			MimeTypeResolver filterType  = MimeTypeResolver.fromExtension(ext);

			if (filterType != null) {
				// The separator goes in before every type but the first, so three types give
				// "a|b|c" with no trailing bar.
				if (!filterTypes.isEmpty()) {
					filter += "|";
				}
				filterTypes.add(filterType);
				filter += filterType.getMimeType();
			}
		}

		if (filterTypes.isEmpty()) {
			filterTypes.addAll(Arrays.asList(MimeTypeResolver.values()));
			filter += "*/*";
		}

		String[] mimeTypes = new String[filterTypes.size()];
		for (int i = 0; i < filterTypes.size(); i++) {
			mimeTypes[i] = filterTypes.get(i).getMimeType();
		}


		Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
		// CATEGORY_OPENABLE limits the choice to content that can be opened as a stream, which
		// openUploadStream relies on.
		contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
		contentSelectionIntent.setType(filter);
		contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

		activity.startActivityForResult(contentSelectionIntent, 33334);
		// The listener captures filterTypes and gets whatever request code comes back;
		// onDocumentResult checks it against 33334.
		activity.setActivityResultListener((requestCode, resultCode, data) -> onDocumentResult(filterTypes, requestCode, resultCode, data));
	}

	private void pickImage() {
		if (activity != null)
			activity.awaitingExternalResult = true;


		Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		activity.startActivityForResult(pickImageIntent, 33331);
		activity.setActivityResultListener((requestCode, resultCode, data) -> onImageResult(requestCode, resultCode, data));
	}

	private static boolean fileExists(String filePath) {
		// A null path counts as missing, so loadPreview can pass a Photo's possibly-null path.
		return filePath != null && (new File(filePath)).exists();
	}

	/**
	 * Takes everything after the last dot of the display name: "Scan.v2.PDF" gives "PDF" with case
	 * kept, and a name with no dot is returned whole because lastIndexOf gives -1 and substring
	 * starts at 0.
	 */
	private static String getFileExtension(Context context, Uri uri) {
		String filename = getDisplayName(context, uri);
		String ext = filename.substring(filename.lastIndexOf(".") + 1);

		return ext;
	}

	/**
	 * Obtain the file name from a URI.
	 */
	public static String getDisplayName(Context context, Uri uri) {
		String result = null;

		// If scheme is a content
		if (uri.getScheme().equals("content")) {
			// Queries every column and reads DISPLAY_NAME from the first row; the cursor is closed
			// in finally even if the read throws.
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
					}
				} finally {
					cursor.close();
				}
			}
		}

		// If it is not possible to obtain it from the cursor, obtain the file name from the last segment
		if (result == null) {
			result = uri.getPath();

			// A path "/x/Download/report.pdf" gives "report.pdf"; a path with no slash is returned
			// unchanged.
			int cut = result.lastIndexOf('/');

			if (cut != -1) {
				result = result.substring(cut + 1);
			}
		}

		return result;
	}

	/**
	 * Lowers the waiting flag for any result, then acts only on request 33334 with RESULT_OK and
	 * data, so a cancel gives neither callback nor error. The Photo takes a path resolved from the
	 * intent, the uri, the display name as upload name and a type derived from that name's
	 * extension.
	 */
	private void onDocumentResult(List<MimeTypeResolver> filterTypes, int requestCode, int resultCode, Intent data) {
		if (activity != null) {
			activity.awaitingExternalResult = false;
		}

		if (33334 == requestCode && Activity.RESULT_OK == resultCode && data != null) {
			String filePath = SdkUtils.getFilePathFromUri(activity, data);

			Photo obj = new Photo(filePath, "",null);
			obj.uri = data.getData();
			obj.uploadFilename = getDisplayName(activity, obj.uri );

			obj.fileExtension = Photo.getExtensionFromString(getFileExtension(activity, obj.uri ));

			// The type must be one the picker offered: every resolver when no extension filter was
			// given, otherwise only those mapped from the PickOptions extensions; anything else is
			// reported as UNSUPPORTED_FILE_TYPE rather than delivered.
			if (!filterTypes.contains(obj.fileExtension)) {
				if (errorListener != null) {
					errorListener.onError(ErrorListener.ErrorType.UNSUPPORTED_FILE_TYPE);
				}
			} else {
				callback.onFileSelected(obj);
			}
		}
	}

	/**
	 * Same gating as onDocumentResult under request 33331, but there is no type check and the type
	 * is always set to JPG without reading the file's extension.
	 */
	private void onImageResult(int requestCode, int resultCode, Intent data) {
		if (activity != null) {
			activity.awaitingExternalResult = false;
		}

		if (33331 == requestCode && Activity.RESULT_OK == resultCode && data != null) {

			String filePath = SdkUtils.getFilePathFromUri(activity, data);

			Photo obj = new Photo(filePath, "",null);
			obj.uri = data.getData();

			obj.uploadFilename = getDisplayName(activity, obj.uri );

			obj.fileExtension = MimeTypeResolver.JPG;

			callback.onFileSelected(obj);
		}
	}

	/**
	 * The result intent is not read, since the camera wrote to the uri given as EXTRA_OUTPUT; uri
	 * and uploadFilename arrive through the lambda set at launch. Only request 33332 with
	 * RESULT_OK delivers a Photo.
	 */
	private void onPhotoTaken(Uri uri, String uploadFilename, int requestCode, int resultCode, Intent data) {
		activity.awaitingExternalResult = false;
		TdLog.logInfo(this, "takePhotoIntent, resultCode: " + resultCode);

		if (33332 == requestCode && Activity.RESULT_OK == resultCode) {
			deliverPhoto(uri, uploadFilename);
		}
	}

	/**
	 * Legacy captures carry both pendingPhotoPath and a FileProvider or file uri, while scoped
	 * captures carry only the MediaStore uri; clearing the path afterwards keeps a later capture
	 * from reusing it.
	 */
	private void deliverPhoto(Uri uri, String uploadFilename) {
		Photo attachment = new Photo(pendingPhotoPath, "",null);
		attachment.uri = uri;
		attachment.uploadFilename = uploadFilename;
		attachment.fileExtension = MimeTypeResolver.JPG;
		callback.onFileSelected(attachment);

		pendingPhotoPath = null;
	}

	/**
	 * Chooses a preview by the extension of the uri's display name: document types get a fixed
	 * icon, image types are decoded and shown rotated per their EXIF data, and anything else gets
	 * a generic file icon. It returns false only when a content stream fails to decode on the
	 * pre-Q path or when setRotatedBitmapToView returns false.
	 */
	public static boolean loadPreview(Context context, int maxSize, ImageView imageView, Uri uri, String filePath) {
		String ext = getFileExtension(context, uri);

		MimeTypeResolver type = Photo.getExtensionFromString(ext);
		if (type == MimeTypeResolver.PDF) {
			imageView.setImageResource(DrawableIds.pdfIcon);
		} else if (type == MimeTypeResolver.DOC || type == MimeTypeResolver.DOCX) {
			imageView.setImageResource(DrawableIds.docIcon);
		} else if (type == MimeTypeResolver.XLS || type == MimeTypeResolver.XLSX) {
			imageView.setImageResource(DrawableIds.xlsIcon);
		} else if (type == MimeTypeResolver.JPG ||
				type == MimeTypeResolver.JPEG ||
				type == MimeTypeResolver.PNG ||
				type == MimeTypeResolver.GIF) {

			Bitmap bitmap;
			ExifInterface exifData;

			// From Android 10 (Q) the image is read through the uri only; before that an existing
			// filesystem path is preferred and the content resolver is the fallback.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				bitmap = ImageUtils.decodeBitmapFromUri(context, uri);
				exifData = ImageUtils.readExifFromUri(context, uri);

			} else {
				if (fileExists(filePath)) {
					// File in absolute filesystem
					bitmap = ImageUtils.decodeSampledBitmap(context, filePath);
					exifData = ImageUtils.readExifFromPath(filePath);

				} else {
					// Content scheme file

					InputStream input = null;

					try {

						input = context.getContentResolver().openInputStream(uri);
						bitmap = BitmapFactoryInstrumentation.decodeStream(input);

					} catch (Exception ioe) {
						// Report error parsing photo
						return false;
					} finally {
						if (input != null) {
							try {
								input.close();
							} catch (IOException ignored) {
							}
						}
					}
					// EXIF data is read separately from the uri, after the bitmap stream has been
					// closed.
					exifData = ImageUtils.readExifFromUri(context, uri);
				}
			}

			return ImageUtils.setRotatedBitmapToView(maxSize, bitmap, exifData, imageView);

		} else {
			imageView.setImageResource(DrawableIds.fileIcon);
		}

		return true;
	}

	/**
	 * From Android 10 the photo goes straight into MediaStore; older versions write to a temp file
	 * in the cache.
	 */
	private void takePhoto() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			takePhotoScoped();
		} else {
			takePhotoLegacy();
		}
	}

	private void takePhotoLegacy() {

		try {
			File photoFile = AttachmentPicker2.createImageTempFile(activity);
			pendingPhotoPath = photoFile.getAbsolutePath();

			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", photoFile);
			} else {
				uri = Uri.fromFile(photoFile);
			}

			startCameraIntent(uri, photoFile.getName());

		} catch (Exception e) {
			TdLog.logError(this, "error setting temp photo file: " + e.getMessage());
		}
	}

	/**
	 * Raises the waiting flag before checking for a camera app and lowers it again when none
	 * resolves, so it stays raised only while a camera is open. EXTRA_OUTPUT tells the camera to
	 * save the full image at uri.
	 */
	private void startCameraIntent(Uri uri, String uploadFilename) {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		activity.awaitingExternalResult = true;
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(activity.getPackageManager()) == null) {

			TdLog.logError(this, "takePictureIntent activity not resolved");
			activity.awaitingExternalResult = false;
			return;
		}

		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

		activity.startActivityForResult(takePictureIntent, 33332);
		activity.setActivityResultListener((requestCode, resultCode, data) -> onPhotoTaken(uri, uploadFilename, requestCode, resultCode, data));
	}

	/**
	 * Inserts a MediaStore image row named from generateImageFileName plus ".JPG", with IS_PENDING
	 * 1 so other apps don't see it yet. Opening a write descriptor confirms the row is writable;
	 * IS_PENDING is then cleared and the camera is launched on the row's uri. A null insert is
	 * only logged, and a descriptor failure deletes the empty row.
	 */
	private void takePhotoScoped() {

		ContentValues values = new ContentValues();

		String fileNameNoExtension = AttachmentPicker2.generateImageFileName();
		String fileName = fileNameNoExtension + ".JPG";

		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.IS_PENDING, 1);
		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);

		ContentResolver resolver = activity.getContentResolver();
		Uri photoUri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);

		TdLog.logInfo(this, "photoUri: " + photoUri);

		if (photoUri == null) {
			TdLog.logError(this, "photoUri null");
			return;
		}

		try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(photoUri, "w", null)) {
			values.clear();
			values.put(MediaStore.Images.Media.IS_PENDING, 0);
			resolver.update(photoUri, values, null, null);

			startCameraIntent(photoUri, fileName);
			// startCameraIntent returns early when no camera app resolves, so this same check
			// deletes the row that would otherwise stay empty in the gallery.
			if (new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(activity.getPackageManager()) == null) {
				resolver.delete(photoUri, null, null);
			}

		} catch (IOException e) {

			TdLog.logError(this, "error opening file descriptor: " + e.getMessage());
			resolver.delete(photoUri, null, null);
		}
	}

	/**
	 * documentsOnly turns off both camera and gallery, and with no extensions the document picker
	 * accepts any type. (true, true) offers only the file option, (false, false) offers camera and
	 * library, and (false, true) enables nothing, so no dialog appears.
	 */
	public void showPickerWithFlags(boolean withDocuments, boolean documentsOnly) {
		PickOptions options = new PickOptions(!documentsOnly, !documentsOnly, withDocuments, null);
		showPicker(options);
	}

	/**
	 * Which sources the picker offers and which document extensions it accepts; the constructor
	 * copies the given list, and a null list leaves it empty.
	 */
	public static class PickOptions {

		private final ArrayList<String> extensions = new ArrayList<>();

		private final boolean camera;
		private final boolean gallery;
		private final boolean documents;

		public PickOptions(boolean camera, boolean gallery, boolean documents, List<String> extensions) {
			this.camera = camera;
			this.gallery = gallery;
			this.documents = documents;

			if (extensions != null) {
				this.extensions.addAll(extensions);
			}
		}

		/**
		 * Returns the internal list itself, so changes made through it affect later picks and
		 * labels.
		 */
		public ArrayList<String> getExtensions() {
			return extensions;
		}

		/**
		 * Upper-cases and joins with ", ": ["pdf", "docx"] gives "PDF, DOCX", and an empty list
		 * gives "", which showAttachmentPicker treats as no suffix.
		 */
		public String getExtensionsLabel() {

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < extensions.size(); i++) {

				sb.append(extensions.get(i).toUpperCase());
				if (i != (extensions.size() - 1)) {
					sb.append(", ");
				}
			}

			return sb.toString();
		}

		public boolean isCameraEnabled() {
			return camera;
		}

		public boolean isDocumentsEnabled() {
			return documents;
		}

		public boolean isGalleryEnabled() {
			return gallery;
		}
	}

	/**
	 * A disabled source is passed as a null action and so hidden in the dialog; with all three
	 * disabled no dialog appears.
	 */
	public void showPicker(PickOptions options) {
		this.options = options;

		Runnable filesAction = this.options.isDocumentsEnabled() ? this::pickDocument : null;
		Runnable cameraAction = this.options.isCameraEnabled() ? this::takePhoto : null;
		Runnable imageAction = this.options.isGalleryEnabled() ? this::pickImage : null;

		AttachmentPicker2.showAttachmentPicker(activity, cameraAction, imageAction, filesAction, options.getExtensionsLabel());
	}

	/** Receives the server's answer to an uploaded attachment (null when there is none). */
	public interface JsonCallback {
		void onResult(JSONObject result);
	}

	/**
	 * Told when a picked document's type is not among the offered types; UNSUPPORTED_FILE_TYPE is
	 * the only kind.
	 */
	public interface ErrorListener {
		enum ErrorType {
			UNSUPPORTED_FILE_TYPE
		}

		void onError(ErrorType errorType);
	}

	public interface ResultListener {

		void onFileSelected(Photo photo);
	}

	public interface OptionsProvider {
		PickOptions getOptions();
	}

	/** The picked file's content: through its uri when it has one, else from its path. */
	public static InputStream openUploadStream(Context context, Photo photo) throws IOException {
		if (photo.uri != null) {
			InputStream input = context.getContentResolver().openInputStream(photo.uri);
			// A null stream from the resolver also falls back to pathTo.
			if (input != null) {
				return input;
			}
		}
		return new FileInputStream(photo.pathTo);
	}

	/** "IMG_20240131_142501": the name of a photo taken now. */
	public static String generateImageFileName() {
		// Locale.US keeps the digits ASCII on devices whose locale uses other numerals, so names
		// keep the same shape.
		return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
	}

	/** A new empty .jpg file in the app's cache "images" folder, for the camera to write into. */
	public static File createImageTempFile(Activity activity) throws IOException {
		File directory = new File(activity.getCacheDir(), "images");
		// mkdirs is tried only when the folder is missing, and its failure becomes an IOException
		// that takePhotoLegacy logs.
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("cannot create " + directory);
		}
		// createTempFile puts random digits between prefix and suffix, so two photos taken in the
		// same second still get different files.
		return File.createTempFile(generateImageFileName() + "_", ".jpg", directory);
	}

	/**
	 * Lets the user choose where the attachment comes from: camera, photo library or files (null
	 * actions are left out); the chosen action runs.
	 */
	public static void showAttachmentPicker(Activity activity, Runnable cameraAction, Runnable galleryAction, Runnable filesAction, String extensionsLabel) {
		if (cameraAction == null && galleryAction == null && filesAction == null) {
			return;
		}
		RadioGroup group = new RadioGroup(activity);
		// All three options are always created, in camera, library, files order; those without an
		// action are hidden by addOption.
		RadioButton camera = addOption(group, SdkCore.sessionListener.getLocalizedString("Take Photo"), cameraAction);
		RadioButton gallery = addOption(group, SdkCore.sessionListener.getLocalizedString("Choose from Library"), galleryAction);
		String label = SdkCore.sessionListener.getLocalizedString("Upload File");
		// The file label gains the extension list when there is one, e.g. "Upload File (PDF,
		// DOCX)" before translation.
		RadioButton files = addOption(group, extensionsLabel == null || extensionsLabel.isEmpty() ? label : label + " (" + extensionsLabel + ")", filesAction);
		// The dialog is shown before the listener is built, because the listener is handed
		// dialog::dismiss.
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setView(group)
				.setNegativeButton(SdkCore.sessionListener.getLocalizedString("Cancel"), null)
				.show();
		// a radio button's click runs its action and closes the picker
		RadioClickListener listener = new RadioClickListener(camera, cameraAction, gallery, galleryAction, filesAction, dialog::dismiss);
		camera.setOnClickListener(listener);
		gallery.setOnClickListener(listener);
		files.setOnClickListener(listener);
	}

	/** An option of the picker, left out (gone) without an action. */
	private static RadioButton addOption(RadioGroup group, String label, Runnable action) {
		RadioButton option = new RadioButton(group.getContext());
		option.setText(label);
		// GONE rather than INVISIBLE, so a hidden option also takes no space in the group.
		option.setVisibility(action == null ? View.GONE : View.VISIBLE);
		group.addView(option);
		return option;
	}

	/** Runs the action of the clicked radio button (the third action for any other view), then tells the callbacks. */
	public static void selectOption(RadioButton firstRadio, Runnable firstAction, RadioButton secondRadio, Runnable secondAction,
	                                Runnable thirdAction, AttachmentCallbacks callbacks, View clicked) {
		// Matches by identity: a click on secondRadio runs secondAction, and a click on any view
		// other than the first two radios runs thirdAction. A null action is skipped, but
		// callbacks are still told.
		Runnable action = clicked == firstRadio ? firstAction : clicked == secondRadio ? secondAction : thirdAction;
		if (action != null) {
			action.run();
		}
		if (callbacks != null) {
			callbacks.onOptionSelected();
		}
	}
}

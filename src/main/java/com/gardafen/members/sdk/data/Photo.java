/*
 * Describes a file picked for upload (path, title, uuid, size, uri, optional base64) and works out
 * its type. getFileExtension returns a preset fileExtension or else parses the uri's display name,
 * getExtensionFromString maps that text to a resolver, and getContentType turns the result into a
 * MIME type.
 */
package com.gardafen.members.sdk.data;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import com.gardafen.members.sdk.utils.AttachmentPicker2;

import app.api.FileResponse.MimeTypeResolver;

public final class Photo {
	public String   pathTo;
	public String   type;
	public String   title;
	public String   uuid;
	public String   base64;
	public int      base64hashCode;
	public long     fileSize = 0;
	public String   uploadFilename = "";
	public Uri      uri;
	public MimeTypeResolver fileExtension;

	/**
	 * File.length returns 0 for a missing file, so a bad path gives size 0, as a null path does.
	 */
	public Photo(String pathTo, String title, String uuid) {
		this.pathTo = pathTo;
		this.title = title;
		this.uuid = uuid;
		// the picked file's copy: its length is the upload's length
		this.fileSize = pathTo == null ? 0 : new File(pathTo).length();
	}

	/**
	 * The comparison is exact and case-sensitive; anything unmatched, null included, falls back to
	 * JPG.
	 */
	public static MimeTypeResolver getExtensionFromString(String extension) {
		for (MimeTypeResolver resolver : MimeTypeResolver.values()) {
			if (resolver.getExtension().equals(extension)) {
				return resolver;
			}
		}

		return MimeTypeResolver.JPG;
	}

	String  getContentType(Context ctx) {
		MimeTypeResolver fileExtension = getFileExtension(ctx);

		// PNG is reported with JPG's MIME type; every other type keeps its own.
		fileExtension = fileExtension.equals(MimeTypeResolver.PNG) ? MimeTypeResolver.JPG : fileExtension;

		return fileExtension.getMimeType();
	}

	public MimeTypeResolver getFileExtension(Context context) {
		if (fileExtension != null) {
			return fileExtension;
		}

		String  displayName = AttachmentPicker2.getDisplayName(context, this.uri);
		// With no dot, lastIndexOf gives -1 and substring(0) keeps the whole name. For scan.tar.gz
		// only gz is used. The result is not stored back into fileExtension.
		int     extensionIndex = displayName.lastIndexOf(".");
		String  fileExt = displayName.substring(extensionIndex + 1);

		return getExtensionFromString(fileExt);
	}
}

/*
 * Streams a Photo as an OkHttp request body and reports progress. Its length and MIME type come
 * from the Photo. writeTo copies the upload stream into the sink in chunks and calls the listener
 * with the running byte count after each chunk.
 */
package com.gardafen.members.sdk.data;

import android.content.Context;

import com.gardafen.members.sdk.utils.AttachmentPicker2;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public final class ProgressRequestBody extends RequestBody {
	private Context   context;
	private Photo     photo;

	public interface ProgressListener {
		void transferred(long num);
	}

	public ProgressRequestBody(Context context, Photo photo, final ProgressListener listener) {
		this.context = context;
		this.photo = photo;
		this.listener = listener;
	}

	@Override
	public long contentLength() {
		return photo.fileSize;
	}

	@Override
	public MediaType contentType() {
		return MediaType.parse(photo.getContentType(context));
	}

	@Override
	public void writeTo(BufferedSink bufferedSink) throws IOException {
		Source     source = null;

		try {
			source = Okio.source(AttachmentPicker2.openUploadStream(context, photo));
			
			long total = 0;
			long read;

			// Each pass moves up to BUFFER_SIZE bytes and flushes before the callback. For
			// example, full reads of a 2500-byte file report 1024, 2048, then 2500.
			while ((read = source.read(bufferedSink.buffer(), BUFFER_SIZE)) != -1) {
				total += read;
				bufferedSink.flush();
				this.listener.transferred(total);
			}
		} finally {
			Util.closeQuietly(source);
		}
	}

	private final ProgressListener listener;
	private static final int BUFFER_SIZE = 1024;
}

// Stand-in for Android's internal multipart classes (com.android.internal.http.multipart), which
// are hidden platform classes no package serves. The encoding is left to Apache httpmime.
package com.android.internal.http.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/** A multipart/form-data request body of the given parts, encoded by httpmime. */
public class MultipartEntity implements HttpEntity {
	private final HttpEntity mEntity;

	public MultipartEntity(Part[] parts) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		for (Part part : parts) {
			part.addTo(builder);
		}
		mEntity = builder.build();
	}

	@Override
	public boolean isRepeatable() {
		return mEntity.isRepeatable();
	}

	@Override
	public boolean isChunked() {
		return mEntity.isChunked();
	}

	@Override
	public long getContentLength() {
		return mEntity.getContentLength();
	}

	@Override
	public Header getContentType() {
		return mEntity.getContentType();
	}

	@Override
	public Header getContentEncoding() {
		return mEntity.getContentEncoding();
	}

	@Override
	public InputStream getContent() throws IOException {
		return mEntity.getContent();
	}

	@Override
	public void writeTo(OutputStream outStream) throws IOException {
		mEntity.writeTo(outStream);
	}

	@Override
	public boolean isStreaming() {
		return mEntity.isStreaming();
	}

	@Override
	@Deprecated
	public void consumeContent() throws IOException {
		mEntity.consumeContent();
	}
}

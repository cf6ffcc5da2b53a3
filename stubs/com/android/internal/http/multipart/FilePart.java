// Stand-in for Android's internal multipart classes (com.android.internal.http.multipart), which
// are hidden platform classes no package serves. The encoding is left to Apache httpmime.
package com.android.internal.http.multipart;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

/** A file sent under a name, with its file name and a content type. */
public class FilePart extends Part {
	private final File mFile;
	private String mContentType = "application/octet-stream";

	public FilePart(String name, File file) throws FileNotFoundException {
		super(name);
		if (file == null || !file.isFile() || !file.canRead()) {
			throw new FileNotFoundException("Not a readable file: " + file);
		}
		mFile = file;
	}

	public void setContentType(String contentType) {
		mContentType = contentType;
	}

	@Override
	void addTo(MultipartEntityBuilder builder) {
		builder.addPart(getName(), new FileBody(mFile, ContentType.parse(mContentType), mFile.getName()));
	}
}

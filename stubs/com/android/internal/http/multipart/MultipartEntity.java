// Stand-in for Android's internal multipart classes (com.android.internal.http.multipart), which
// are hidden platform classes no package serves. The encoding is left to Apache httpmime.
package com.android.internal.http.multipart;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/** A multipart/form-data request body of the given parts, encoded by httpmime. */
public class MultipartEntity extends HttpEntityWrapper {

	public MultipartEntity(Part[] parts) {
		super(build(parts));
	}

	private static HttpEntity build(Part[] parts) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		for (Part part : parts) {
			part.addTo(builder);
		}
		return builder.build();
	}
}

// Stand-in for Android's internal multipart classes (com.android.internal.http.multipart), which
// are hidden platform classes no package serves. The encoding is left to Apache httpmime.
package com.android.internal.http.multipart;

import org.apache.http.entity.mime.MultipartEntityBuilder;

/** One named part of a multipart/form-data body. */
public abstract class Part {
	private final String mName;

	protected Part(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	/** Adds this part to the builder MultipartEntity encodes with. */
	abstract void addTo(MultipartEntityBuilder builder);
}

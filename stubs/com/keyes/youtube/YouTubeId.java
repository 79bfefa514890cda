/* Replacement for the YouTube player library's id type: holds a video or playlist id. */
package com.keyes.youtube;

public class YouTubeId {
	protected String mId;

	public YouTubeId(String pId) {
		mId = pId;
	}
}

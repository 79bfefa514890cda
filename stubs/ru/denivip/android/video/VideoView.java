// Replacement for the denivip video view (not served): Android's own VideoView, plus playing from an open file descriptor.
package ru.denivip.android.video;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

public class VideoView extends android.widget.VideoView {
	private ParcelFileDescriptor videoFD;

	public VideoView(Context context) {
		super(context);
	}

	/** The descriptor is duplicated and played through its /proc path, which Android's MediaPlayer opens as a file. */
	public void setVideoFD(FileDescriptor fd) throws IOException {
		videoFD = ParcelFileDescriptor.dup(fd);
		setVideoPath("/proc/self/fd/" + videoFD.getFd());
	}

	@Override
	public void stopPlayback() {
		super.stopPlayback();
		try {
			if (videoFD != null) videoFD.close();
		} catch (IOException e) {
		}
		videoFD = null;
	}
}

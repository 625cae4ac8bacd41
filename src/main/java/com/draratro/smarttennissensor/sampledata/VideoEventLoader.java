/*
 * Lists video events stored as files under a sample-data directory, replacing the base loader's
 * source. The background load runs the same scan.
 */
package com.draratro.smarttennissensor.sampledata;

import android.content.Context;

import com.draratro.smarttennissensor.data.VideoEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoEventLoader extends com.draratro.smarttennissensor.dataaccess.VideoEventLoader {
	private String dir;

	public VideoEventLoader(Context context, String dir) {
		super(context, 0L, 0L);
		this.dir = dir;
	}

	@Override
	public List<VideoEvent> loadVideoEvents() {
		List<VideoEvent> videoEvents = new ArrayList<VideoEvent>();
		// dir is joined without a separator, so it must end with one.
		File file = new File(dir + "Movie/meta");
		if (file.exists() && file.isDirectory()) {
			String[] files = file.list();
			if (files != null) {
				for (String name : files) {
					VideoEvent e = VideoEvent.loadFromFile(file + "/" + name);
					// Files that VideoEvent.loadFromFile can't turn into an event are skipped, and
					// a missing directory gives an empty list.
					if (e != null) {
						videoEvents.add(e);
					}
				}
			}
		}

		return videoEvents;
	}

	@Override
	public List<VideoEvent> loadInBackground() {
		return loadVideoEvents();
	}
}

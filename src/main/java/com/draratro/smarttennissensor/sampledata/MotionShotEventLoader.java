/*
 * Lists motion-shot events stored as files under a sample-data directory, replacing the base
 * loader's source. The background load runs the same file scan.
 */
package com.draratro.smarttennissensor.sampledata;

import android.content.Context;

import com.draratro.smarttennissensor.data.MotionShotEvent;
import com.draratro.smarttennissensor.dataaccess.MotionShotLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MotionShotEventLoader extends MotionShotLoader {
	private String dir = null;

	public MotionShotEventLoader(Context context, String dir) {
		super(context, 0L, 0L);
		this.dir = dir;
	}

	@Override
	public List<MotionShotEvent> loadMotionShots() {
		List<MotionShotEvent> motionShotEvents = new ArrayList<MotionShotEvent>();
		// dir is joined without a separator, so it must end with one: "/x/day/" gives
		// "/x/day/MotionShot/meta".
		File file = new File(dir + "MotionShot/meta");
		if (file.exists() && file.isDirectory()) {
			String[] files = file.list();
			if (files != null) {
				for (String name : files) {
					MotionShotEvent e = MotionShotEvent.loadFromFile(file + "/" + name);
					// Files that loadFromFile can't turn into an event are skipped, and a missing
					// directory yields an empty list.
					if (e != null) {
						motionShotEvents.add(e);
					}
				}
			}
		}

		return motionShotEvents;
	}

	@Override
	public List<MotionShotEvent> loadInBackground() {
		return loadMotionShots();
	}
}

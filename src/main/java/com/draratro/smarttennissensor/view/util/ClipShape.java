/*
 * A mutable holder that pairs a Path with a Region for clipping; both stay null until they are
 * set.
 */
package com.draratro.smarttennissensor.view.util;

import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Region;

public class ClipShape {
	private int mode = 0;
	private Path path = null;
	private Region region = null;
	private int color = Color.BLACK;

	public ClipShape() {
	}

	public Path getPath() {
		return path;
	}

	public void setPath(Path path) {
		this.path = path;
	}

	public void setRegion(Region region) {
		this.region = region;
	}

	public Region getRegion() {
		return region;
	}
}

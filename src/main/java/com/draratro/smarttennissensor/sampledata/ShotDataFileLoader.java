/*
 * Reads one day's shot list from the shotdata.json in a sample-data directory and flattens it. The
 * JSON's body holds timelines, each with an engine string and segments, and every shot in every
 * segment becomes a ShotData stamped with its timeline's engine version. The background load runs
 * the same file read.
 */
package com.draratro.smarttennissensor.sampledata;

import android.content.Context;

import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.dataaccess.ShotDataLoader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShotDataFileLoader extends ShotDataLoader {
	String dir = null;
	Context context = null;

	public ShotDataFileLoader(Context context, String dir) {
		super(context, 0L, 0L);
		this.dir = dir;
		this.context = context;
	}

	@Override
	public List<ShotData> loadShots() {
		InputStream in = null;
		List<ShotData> shots = null;
		try {
			in = new FileInputStream(dir + "shotdata.json");
			byte buf[] = new byte[in.available()];
			in.read(buf);
			in.close();
			String str = new String(buf);
			JSONObject json = new JSONObject(str);
			shots = parseShots(json);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Stays null when the file can't be opened or its text isn't a JSON object. A missing or
		// malformed body instead gives an empty or partial list from parseShots.
		return shots;
	}

	@Override
	public List<ShotData> loadInBackground() {
		return loadShots();
	}

	private List<ShotData> parseShots(JSONObject obj) {
		List<ShotData> shots = new ArrayList<ShotData>();
		try {
			JSONObject body = obj.getJSONObject("body");
			// A failure partway through keeps the shots already added, because only the loops are
			// abandoned.
			try {
				JSONArray timelines = body.getJSONArray("timelines");
				for (int i = 0; i < timelines.length(); i++) {
					JSONObject tmp1 = timelines.getJSONObject(i);
					String version = tmp1.getJSONObject("activity").getString("engine");
					version = version.substring("Athlete ver ".length() - 1);
	            	JSONArray segments = tmp1.getJSONArray("segments");
	            	for (int j = 0; j < segments.length(); j++) {
	            		JSONObject tmp2 = segments.getJSONObject(j);
	            		JSONArray tmp3 = tmp2.getJSONArray("shots");
	            		int len = tmp3.length();
	            		for (int k = 0; k < len; k++) {
	            			JSONObject shotJson = tmp3.getJSONObject(k);
	                		ShotData shotData = new ShotData(shotJson);
	                		// All shots of one timeline share the version read from its activity's
	                		// engine field.
	                		shotData.setEngineVersion(version);
	                		shots.add(shotData);
	            		}
	            	}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return shots;
	}

}

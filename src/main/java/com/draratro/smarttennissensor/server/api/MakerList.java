/*
 * Flattens a racket catalogue received as JSON into a single list of Racket objects. The
 * constructor goes from "ariake" to "makerList" and checks five fixed keys. For each key that is
 * present, it appends every entry of that key's racketList in array order, so the list is grouped
 * in the order Y, W, P, H, S. Keys other than these five are ignored. Any missing or non-string
 * racket field throws JSONException out of the constructor.
 */
package com.draratro.smarttennissensor.server.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MakerList {
    public final String name;
    public final long timestamp;
    public final List<Racket> rackets = new ArrayList<Racket>();

    public MakerList(String name, long timestamp, JSONObject ariake) throws JSONException {
        this.name = name;
        this.timestamp = timestamp;
        JSONObject makerList = ariake.getJSONObject("ariake").getJSONObject("makerList");
        if(makerList.has("Y")) {
            this.addRackets(makerList, "Y");
        }
        if(makerList.has("W")) {
            this.addRackets(makerList, "W");
        }
        if(makerList.has("P")) {
            this.addRackets(makerList, "P");
        }
        if(makerList.has("H")) {
            this.addRackets(makerList, "H");
        }
        if(makerList.has("S")) {
            this.addRackets(makerList, "S");
        }
    }

    /**
     * Each entry must carry all seven string fields. The deprecated Racket fields are not read
     * from JSON.
     */
    private void addRackets(JSONObject makerList, String key) throws JSONException {
        JSONObject data = makerList.getJSONObject(key);
        JSONArray racketList = data.getJSONArray("racketList");
        for(int i = 0; i < racketList.length(); i++) {
            JSONObject rack = racketList.getJSONObject(i);
            String racketId = rack.getString("racketId");
            String makerId = rack.getString("makerId");
            String makerName = rack.getString("makerName");
            String seriesName = rack.getString("seriesName");
            String label1 = rack.getString("label1");
            String label2 = rack.getString("label2");
            String priority = rack.getString("priority");
            Racket racket = new Racket(racketId, makerId, makerName, seriesName, label1, label2, priority);
            this.rackets.add(racket);
        }
    }
}

/*
 * Background loader that returns a map from each requested key to the count DataAccessManager
 * reports for it. loadInBackground calls countItems, which obtains the shared DataAccessManager
 * through the application context and queries one key at a time.
 */
package com.draratro.smarttennissensor.dataaccess;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ItemCountLoader extends AsyncTaskLoader {

    ArrayList<String> keys = new ArrayList<>();

    public ItemCountLoader(Context loadingContext, ArrayList<String> countType) {
        super(loadingContext);
        this.keys = countType;
    }

    public Map<String, Integer> countItems() {

        Map<String, Integer> countMap = new HashMap<>();
        DataAccessManager dam = DataAccessManager.getInstance(getContext().getApplicationContext());
        // An empty key list yields an empty map. A duplicate key is queried again and overwrites
        // its own map entry.
        for (String countKey : keys) {
            int count = dam.getCountByKey(countKey);
            countMap.put(countKey, count);
        }
        return countMap;
    }

    @Override
    public Object loadInBackground() {
        return countItems();
    }
}

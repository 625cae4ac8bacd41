package com.draratro.smarttennissensor.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;

/**
 * Menu of the how-to-use guides: the online guide, the offline guide and the LED guide.
 */
public class HowToUseMenuActivity extends SensorStatusBarActivity implements AdapterView.OnItemClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.how_to_use_menu;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.howtouse_title);
        ListView list = (ListView) findViewById(R.id.how_to_use_menu_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.howtouse_menu_items)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;
        if (position == 2) {
            intent = new Intent(this, HowToLightActivity.class);
        } else {
            intent = new Intent(this, HowToUseActivity.class);
            intent.putExtra("MenuType", position);
        }
        startActivity(intent);
    }
}

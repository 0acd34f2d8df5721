/*
 * Builds a plain list of countries from LocaleHelper.COUNTRIES, one row per entry showing the
 * country name and its dialing code. A tap returns that entry to the caller as result extras and
 * finishes the screen. The names array is filled once and read again by the click handler, so list
 * position, name and COUNTRIES row stay aligned.
 */
package com.sollabex.zja.smart.Tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sollabex.zja.smart.util.LocaleHelper;

import java.util.Locale;

/**
 * 选择国家: returns extras countryName and countryNumber (e.g. "+86") with RESULT_OK.
 */
public class CountryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] names = new String[LocaleHelper.COUNTRIES.length];
        String[] items = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            // Index 0 of each COUNTRIES row is a region code and index 1 a dialing code. A Locale
            // with an empty language and that region gives the country name in the device's
            // current language, so a row such as {"CN", "86"} shows as "China  +86" on an English
            // device.
            names[i] = new Locale("", LocaleHelper.COUNTRIES[i][0]).getDisplayCountry();
            items[i] = names[i] + "  +" + LocaleHelper.COUNTRIES[i][1];
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("countryName", names[position]);
                // The position indexes the same COUNTRIES row the text was built from, so the
                // returned number always matches the tapped row.
                data.putExtra("countryNumber", "+" + LocaleHelper.COUNTRIES[position][1]);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        setContentView(listView);
    }
}

/*
 * Lists the rows of the city-find provider as "country, admin area" lines under a header that
 * cannot be selected. Tapping a row broadcasts its index to the service with CONTENT 8 and closes
 * the screen, so the list order follows the provider's _id order.
 */
package com.teltario.weather;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class WeatherListViewActivity extends Activity  {

    private ListView listCity;//set listview 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview);

        listCity = (ListView)findViewById(R.id.cityFindListView);
        //set title
        TextView titleView = new TextView(this);
        titleView.setText(R.string.searchlistviewtitle);
        // The header takes position 0, so every city row's position is one higher than its cursor
        // index.
        listCity.addHeaderView(titleView, null, false);
        getCityFindStringList(listCity);
        
        listCity.setOnItemClickListener(new AdapterView.OnItemClickListener(){
  
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                int position, long id) {
                // ITEM is the zero-based row index in the cursor order sorted by _id.
                Intent broadcastintent = new Intent().setAction("com.teltario.weather.weatherIntentAction")
                        .putExtra("CONTENT", 8)
                        .putExtra("ITEM", position-1);//header occupies position 0
                        sendBroadcast(broadcastintent);//send to service
                        finish();
            }
        }); 
    }
    
    /**
     * Builds one string per row: country "NO" and admin area "Oslo" give "NO, Oslo", and both
     * missing give ", ". A null cursor leaves the list with no adapter; the method returns true in
     * every case.
     */
    private boolean getCityFindStringList(ListView listCity)
    {
        Uri CONTENT_URI_CITYFIND = Uri
                .parse("content://com.teltario.weather.provider/cityfind");
        ContentResolver content = getContentResolver();
        Cursor weatherCursor = content.query(CONTENT_URI_CITYFIND, P.CITYFIND_QUERY_COLUMNS, null, null, "_id");
        
        if (weatherCursor != null) {
              int iCount = weatherCursor.getCount();
              String[] strCityList = new String[iCount];
              weatherCursor.moveToFirst();
                  for (int i = 0; i < iCount; i++) {
                      if (weatherCursor != null) {
                      String country = weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("country"));
                      String adminArea = weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("adminArea"));
                      // A missing country or admin area is left blank.
                      strCityList[i] = (country == null ? "" : country).concat(", ");
                      strCityList[i] = strCityList[i].concat(adminArea == null ? "" : adminArea);
                      weatherCursor.moveToNext();//next row
                      }
                  }
              weatherCursor.close();
              listCity.setAdapter(new ArrayAdapter<String> (this, android.R.layout.simple_list_item_1, strCityList));//set to list view
          }
        return true;
    }

}

/*
 * Fills a plain list with one "name address" row per bonded device of the default adapter and, on
 * a tap, finishes with RESULT_OK and that row's text under SettingActivity.EXTRA_DEVICE.
 */
package com.dorrario.bshutter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired devices as "name address". A pick returns that row to SettingActivity; going
 * back returns nothing.
 */
public class DeviceListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        // simple_list_item_1 shows each String as one line of text.
        ArrayAdapter<String> devices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        // Null on a device without Bluetooth; the list then stays empty.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // SettingActivity splits the row at its last 18 characters: a space and the MAC address.
        if(adapter != null) {
            for(BluetoothDevice device : adapter.getBondedDevices()) {
                // Row order follows getBondedDevices(); a null name shows as "null".
                devices.add(device.getName() + " " + device.getAddress());
            }
        }
        ListView lv = findViewById(R.id.devices);
        lv.setAdapter(devices);
        lv.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent returnIntent = new Intent();
        // The cast holds because the adapter holds only Strings.
        returnIntent.putExtra(SettingActivity.EXTRA_DEVICE, (String) parent.getItemAtPosition(position));
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
}

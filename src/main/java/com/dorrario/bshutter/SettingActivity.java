/*
 * Lets the user change the remote device: it shows the device received from MainActivity, lets the
 * user pick another through DeviceListActivity, and returns the label, name and address on save.
 * The fields change only when a pick returns data, so saving without a pick returns the values
 * that came in. Cancel returns RESULT_CANCELED, and the caller then keeps its device.
 */
package com.dorrario.bshutter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code for DeviceListActivity.
     */
    public static final int GET_DEVICE = 1;

    public static final String EXTRA_DEVICE = "device";
    public static final String EXTRA_DEVICE_NAME = "name";
    public static final String EXTRA_DEVICE_ADDRESS = "address";

    public Button sbt, dbt;
    public String  sdevice, dname, daddress;
    int tp, pos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        Button bt = findViewById(R.id.kcancel);
        bt.setOnClickListener(this);
        sbt = findViewById(R.id.ksave);
        sbt.setOnClickListener(this);
        dbt = findViewById(R.id.kdevice);
        dbt.setOnClickListener(this);

        sdevice = getIntent().getStringExtra(EXTRA_DEVICE);
        dname = getIntent().getStringExtra(EXTRA_DEVICE_NAME);
        daddress = getIntent().getStringExtra(EXTRA_DEVICE_ADDRESS);
        // The device button's label is the full device string.
        dbt.setText(sdevice);
    }

    @Override
    public void onClick(View src) {
        switch (src.getId()) {
            case R.id.kdevice:
                Intent in = new Intent(this, DeviceListActivity.class);
                startActivityForResult(in, GET_DEVICE);
                break;
            case R.id.kcancel:
                setResult(Activity.RESULT_CANCELED, null);
                finish();
                break;
            case R.id.ksave:
                Intent returnIntent = new Intent();
                // The label, name and address go back under the keys MainActivity reads.
                returnIntent.putExtra(EXTRA_DEVICE, sdevice);
                returnIntent.putExtra(EXTRA_DEVICE_NAME, dname);
                returnIntent.putExtra(EXTRA_DEVICE_ADDRESS, daddress);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so any result that has data replaces the selection.
        if(requestCode == GET_DEVICE && data != null) {
            sdevice = data.getStringExtra(EXTRA_DEVICE);
            // The device string ends with a space and the 17-character MAC address
            dname = sdevice.substring(0, sdevice.length()-18);
            // E.g. "Cam 00:11:22:33:44:55" has length 21, so dname is substring(0,3), "Cam", and
            // daddress is substring(4), the address; strings shorter than 18 characters make
            // substring throw.
            daddress = sdevice.substring(sdevice.length()-17);
            dbt.setText(sdevice);
        }
    }
}

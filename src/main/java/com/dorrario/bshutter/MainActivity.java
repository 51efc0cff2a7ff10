/*
 * Sends shutter commands over Bluetooth to one saved remote device, using three buttons that build
 * ":U:", ":D:" or ":S:". The device's label, name and address live in private shared preferences,
 * are edited through SettingActivity and come back in onActivityResult. onStart checks that
 * Bluetooth exists and is on, then creates the BlueService, which onResume starts while it is
 * idle. A button press either writes at once or starts a connection and keeps the command in
 * message, which mHandler writes when the service reports STATE_CONNECTED. mHandler also shows the
 * connection state as the action bar subtitle and shows toasts.
 */
package com.dorrario.bshutter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.UUID;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    // Debug
    private static final String TAG = "BShutter";

    static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Request code for SettingActivity; its result carries the newly chosen device.
     */
    public static final int NEW_KEY = 1;
    private static final int REQUEST_ENABLE_BT = 3;

    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_LISTEN = 1;     // now listening for incoming connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device

    /**
     * Values of msg.what that mHandler switches on; MESSAGE_DEVICE_NAME has no case there, so such
     * messages are dropped.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    /**
     * Bundle key under which a MESSAGE_TOAST carries its text.
     */
    public static final String TOAST = "toast";
    public static final String DEVICE_NAME = "device_name";

    /**
     * Same strings as the keys in SettingActivity; changing one side alone breaks the hand-off of
     * the device in both directions.
     */
    public static final String EXTRA_DEVICE = "device";
    public static final String EXTRA_DEVICE_NAME = "name";
    public static final String EXTRA_DEVICE_ADDRESS = "address";

    private Context context = null;

    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the Service
    private BlueService mService = null;
    ActionBar ab = null;
    SharedPreferences pkeys;
    /**
     * message keeps the last command built by onClick so it can still be sent after a connection
     * completes; "Nodevice" marks the other three as unset.
     */
    private String message, sdevice, dname, daddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ab = getSupportActionBar();
        ab.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        sdevice = "Nodevice";
        dname = "Nodevice";
        daddress = "Nodevice";
        Button bt = findViewById(R.id.ubutton);
        bt.setOnClickListener(this);
        bt = findViewById(R.id.dbutton);
        bt.setOnClickListener(this);
        bt = findViewById(R.id.sbutton);
        bt.setOnClickListener(this);
        pkeys = getSharedPreferences("BShutter", Activity.MODE_PRIVATE);
        // On first run the flag is absent, so the "Nodevice" placeholders set above are stored
        // together with the flag.
        if(!pkeys.getBoolean("BShutter", false)) {
            setDefaultPreference();
        }
        getValuesFromPrefs();
        // Application context used for every toast, including those raised from mHandler.
        context = getApplicationContext();
        if("Nodevice".equals(sdevice)) ab.setSubtitle("Press setup ->");
        else ab.setSubtitle("Not connected");
    }

    @Override
    public void onStart() {
        super.onStart();

        // If Bluetooth is not on, request that it be enabled.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
        }
        else if(!mBluetoothAdapter.isEnabled()) {
            // The answer arrives in onActivityResult, which creates the service if the user
            // agreed.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
        // Otherwise, setup the session
        else if(mService == null) setupService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop the Bluetooth services
        if (mService != null) mService.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mService != null) {
            // Only if the state is STATE_NONE, do we know that we haven't started already
            if (mService.getState() == STATE_NONE) {
                // Start the Bluetooth services
                mService.start();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.bsmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.setting:
                Intent intent = new Intent(this, SettingActivity.class);
                // The current device goes along so the settings screen can show it.
                intent.putExtra(EXTRA_DEVICE, sdevice);
                intent.putExtra(EXTRA_DEVICE_NAME, dname);
                intent.putExtra(EXTRA_DEVICE_ADDRESS, daddress);
                startActivityForResult(intent, NEW_KEY);
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A saved device is persisted at once, and any running session is stopped so the old link
        // is not reused.
        if(requestCode == NEW_KEY && resultCode == Activity.RESULT_OK && data != null) {
            sdevice = data.getStringExtra(EXTRA_DEVICE);
            dname = data.getStringExtra(EXTRA_DEVICE_NAME);
            daddress = data.getStringExtra(EXTRA_DEVICE_ADDRESS);
            setPreference();
            if(mService != null) {
                mService.stop();
                ab.setSubtitle("Not connected");
            }
        }
        // Bluetooth turned on from the prompt in onStart: set up the service, which onResume starts.
        else if(requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK && mService == null) setupService();
    }

    @Override
    public void onClick(View src) {
        // The placeholder address means no device was chosen yet, so nothing is built or sent.
        if("Nodevice".equals(daddress)) {
            Toast.makeText(context, "Please, setup a device", Toast.LENGTH_SHORT).show();
        }
        else {
            // The command is framed by colons, e.g. ubutton gives ":U:"; an unknown id would give
            // "::".
            String tm = ":";
            switch (src.getId()) {
            case R.id.ubutton:
                tm = tm.concat("U");
                break;
            case R.id.dbutton:
                tm = tm.concat("D");
                break;
            case R.id.sbutton:
                tm = tm.concat("S");
                break;
            default:
                break;
            }

            tm = tm.concat(":");
            message = tm;
            if(mService != null) {
                // Not connected: start a connection, and mHandler writes message on
                // STATE_CONNECTED; connected: write right away.
                if(mService.getState() != STATE_CONNECTED)
                    connectDevice(daddress);
                else {
                    mService.write(message.getBytes());
                }
            }
        }
    }

    // The Handler that gets information back from the BlueService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is created on the main thread, so these UI updates run there.
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        case STATE_CONNECTED:
                            ab.setSubtitle("Connected");
                            // An incoming connection before any press has no command to send.
                            if(message == null) break;
                            // message is never cleared, so a later reconnect sends the last
                            // command again.
                            mService.write(message.getBytes());
                            break;
                        case STATE_CONNECTING:
                            ab.setSubtitle("Connecting");
                            break;
                        case STATE_LISTEN:
                        case STATE_NONE:
                            ab.setSubtitle("Not connected");
                    }
                    break;
                case MESSAGE_WRITE:
                    Toast.makeText(context, "Sent", Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    // arg1 holds the number of valid bytes in the buffer.
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    break;
                case MESSAGE_TOAST:
                    Toast.makeText(context, msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private void setupService() {
        mService = new BlueService(this, mHandler);
    }

    private void connectDevice (String address) {
        // getRemoteDevice needs a valid MAC address; onClick keeps the "Nodevice" placeholder from
        // reaching here, and mService exists only when the adapter was found.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mService.connect(device, false);
    }

    private void setDefaultPreference () {
        // Stores the current fields, which onCreate has just set to "Nodevice".
        setPreference();
    }

    private void setPreference () {
        SharedPreferences.Editor e = pkeys.edit();
        // All keys are cleared and rewritten; commit is synchronous, so getValuesFromPrefs right
        // after sees the new values.
        e.clear();
        e.putBoolean("BShutter", true);
        e.putString("sDevice", sdevice);
        e.putString("dName", dname);
        e.putString("dAddress", daddress);
        e.commit();
    }

    private void getValuesFromPrefs () {
        // The "Nodevice" defaults match the placeholder checks in onCreate and onClick.
        sdevice = pkeys.getString("sDevice", "Nodevice");
        dname = pkeys.getString("dName", "Nodevice");
        daddress = pkeys.getString("dAddress", "Nodevice");
    }
}

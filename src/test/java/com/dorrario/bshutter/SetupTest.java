/*
 * Drives the setup screens under Robolectric, which starts no activity by itself. Each helper
 * takes the intent the previous screen fired, builds the next activity from it, and hands the
 * result back through receiveResult. Two bonded devices, Cam and Phone, are registered before each
 * test. Shared preferences persist within a test, so a second launch sees what Save stored.
 */
package com.dorrario.bshutter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** The screens: start, the Setup item, the paired-device list, Save and Cancel. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    @Before
    public void pairCamAndPhone() {
        // LinkedHashSet keeps insertion order; the tests rely on row 0 being Cam and row 1 Phone.
        Set<BluetoothDevice> paired = new LinkedHashSet<>();
        for (String address : new String[] {"00:11:22:33:44:55", "66:77:88:99:AA:BB"}) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
            shadowOf(device).setName(address.startsWith("00") ? "Cam" : "Phone");
            paired.add(device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static SettingActivity openSetting(MainActivity main) {
        // The menu click only records the started intent; the SettingActivity is built from it
        // here.
        shadowOf(main).clickMenuItem(R.id.setting);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    private static void pick(SettingActivity setting, int row) {
        setting.dbt.performClick();
        Intent intent = shadowOf(setting).getNextStartedActivity();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, intent).setup().get();
        ListView lv = list.findViewById(R.id.devices);
        // Both bonded devices are listed.
        assertEquals(2, lv.getCount());
        shadowOf(lv).performItemClick(row);
        // Passes the list's result code and intent back as if DeviceListActivity had returned.
        shadowOf(setting).receiveResult(intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    private static void close(MainActivity main, SettingActivity setting, int button) {
        setting.findViewById(button).performClick();
        // The request intent only names SettingActivity; MainActivity gets the Save or Cancel
        // result.
        shadowOf(main).receiveResult(new Intent(main, SettingActivity.class),
                shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
    }

    @Test
    public void firstLaunchAsksForSetupAndBluetooth() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // No device is saved yet, so MainActivity asks for setup, asks to enable Bluetooth, and
        // refuses a press with a toast.
        assertEquals("Press setup ->", main.getSupportActionBar().getSubtitle());
        Intent enable = shadowOf(main).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        main.findViewById(R.id.ubutton).performClick();
        assertEquals("Please, setup a device", ShadowToast.getTextOfLatestToast());

        // Bluetooth turned on from that prompt: the service is set up and listens once resumed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Pausing, returning RESULT_OK and resuming follows the lifecycle of coming back from the
        // enable prompt.
        controller.pause();
        shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);
        controller.resume();
        assertEquals(MainActivity.STATE_LISTEN, ((BlueService) getField(main, "mService")).getState());
        // Destroying the activity stops the listener started by this test.
        controller.pause().stop().destroy();
    }

    @Test
    public void setupItemShowsTheCurrentDevice() {
        // "Nodevice" is what the device button shows with nothing saved.
        assertEquals("Nodevice", openSetting(launch()).dbt.getText().toString());
    }

    @Test
    public void pickShowsOnTheDeviceButtonAndBackKeepsIt() {
        SettingActivity setting = openSetting(launch());
        pick(setting, 1);
        assertEquals("Phone 66:77:88:99:AA:BB", setting.dbt.getText().toString());
        // dname and daddress are the row split before its last 18 characters, which are a space
        // and the address.
        assertEquals("Phone", setting.dname);
        assertEquals("66:77:88:99:AA:BB", setting.daddress);

        setting.dbt.performClick();
        // A cancelled pick brings RESULT_CANCELED and no data, which leaves the earlier choice in
        // place.
        shadowOf(setting).receiveResult(shadowOf(setting).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("Phone 66:77:88:99:AA:BB", setting.dbt.getText().toString());
    }

    @Test
    public void saveStoresTheDeviceAndCancelKeepsIt() {
        MainActivity main = launch();
        SettingActivity setting = openSetting(main);
        pick(setting, 0);
        close(main, setting, R.id.ksave);

        // A fresh launch reads the saved device, so the subtitle is "Not connected" instead of the
        // setup prompt.
        main = launch();
        assertEquals("Not connected", main.getSupportActionBar().getSubtitle());
        setting = openSetting(main);
        assertEquals("Cam 00:11:22:33:44:55", setting.dbt.getText().toString());
        pick(setting, 1);
        // Cancel discards the Phone pick, so the next Setup still shows Cam.
        close(main, setting, R.id.kcancel);
        assertEquals("Cam 00:11:22:33:44:55", openSetting(main).dbt.getText().toString());
    }
}

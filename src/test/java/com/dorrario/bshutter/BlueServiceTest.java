/*
 * Runs MainActivity under Robolectric with a saved device and Bluetooth on, drives it by button
 * presses, and checks the link through shadow sockets. Bytes written appear in the socket's output
 * sink, and bytes fed to its input stream reach the read loop. The link threads run for real, so
 * each step polls with waitFor, which also idles the main looper so the handler's messages get
 * delivered.
 */
package com.dorrario.bshutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Looper;

import java.io.DataInputStream;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** The Bluetooth link, driven through MainActivity with a saved device and Bluetooth on. */
@RunWith(RobolectricTestRunner.class)
public class BlueServiceTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // sDevice mirrors DeviceListActivity's "name address" row and dAddress holds its address
        // alone.
        RuntimeEnvironment.getApplication().getSharedPreferences("BShutter", Context.MODE_PRIVATE).edit().putBoolean("BShutter", true)
                .putString("sDevice", "Cam " + ADDRESS).putString("dAddress", ADDRESS).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Lets the link's threads and the main looper run until actual gives expected. */
    private static void waitFor(Object expected, Callable<Object> actual) throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds; the final assert reports the last value
        // if it never matched.
        for (int i = 0; i < 500 && !expected.equals(actual.call()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, actual.call());
    }

    private void waitForSubtitle(String subtitle) throws Exception {
        waitFor(subtitle, () -> activity.getSupportActionBar().getSubtitle());
    }

    private BluetoothSocket linkSocket() {
        // activity.mService.mConnectedThread.mmSocket, read through private fields.
        return getField(getField(getField(activity, "mService"), "mConnectedThread"), "mmSocket");
    }

    private static String received(BluetoothSocket socket) throws Exception {
        // Every command is three bytes, such as ":U:"; readFully blocks until all three have
        // reached the sink.
        byte[] command = new byte[3];
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(command);
        return new String(command);
    }

    private BluetoothSocket pressUpAndConnect() throws Exception {
        // The test expects this press to dial the saved device and then send ":U:".
        activity.findViewById(R.id.ubutton).performClick();
        waitForSubtitle("Connected");
        BluetoothSocket socket = linkSocket();
        assertEquals(ADDRESS, socket.getRemoteDevice().getAddress());
        assertEquals(":U:", received(socket));
        return socket;
    }

    @Test
    public void pressConnectsToSavedDeviceThenSends() throws Exception {
        pressUpAndConnect();
        assertEquals("Sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pressWhileConnectedSendsAtOnce() throws Exception {
        BluetoothSocket socket = pressUpAndConnect();
        activity.findViewById(R.id.dbutton).performClick();
        // Already linked, so no wait is needed before reading the command.
        assertEquals(":D:", received(socket));
    }

    @Test
    public void failedConnectOrLostLinkToastsAndListensAgain() throws Exception {
        // With the adapter off, the dial is expected to fail with the connect toast and leave the
        // subtitle at "Not connected".
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity.findViewById(R.id.sbutton).performClick();
        waitFor("Unable to connect device", ShadowToast::getTextOfLatestToast);
        assertEquals("Not connected", activity.getSupportActionBar().getSubtitle());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Closing the feeder ends the socket's input stream, so read() returns -1 and the loop
        // reports a lost link.
        shadowOf(pressUpAndConnect()).getInputStreamFeeder().close();
        waitFor("Device connection was lost", ShadowToast::getTextOfLatestToast);
        assertEquals("Not connected", activity.getSupportActionBar().getSubtitle());
        // failed() restarts listening, so the state settles on STATE_LISTEN.
        waitFor(MainActivity.STATE_LISTEN, ((BlueService) getField(activity, "mService"))::getState);
    }

    @Test
    public void incomingConnectionIsAcceptedAndRead() throws Exception {
        // deviceConnected makes the waiting accept() return a socket to that device.
        BluetoothServerSocket server = getField(getField(getField(activity, "mService"), "mAcceptThread"), "mmServerSocket");
        shadowOf(server).deviceConnected(ShadowBluetoothDevice.newInstance(ADDRESS));
        waitForSubtitle("Connected");

        // MainActivity's handler reads MESSAGE_READ's arg1 bytes of its buffer.
        shadowOf(linkSocket()).getInputStreamFeeder().write(":X:".getBytes());
        // The test has no assertion; it passes when the handler runs MESSAGE_READ on the main
        // looper without throwing.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void closingMainActivityClosesTheLink() throws Exception {
        BluetoothSocket socket = pressUpAndConnect();
        // Tearing down MainActivity is expected to stop the service and close the socket.
        controller.pause().stop().destroy();
        assertFalse(socket.isConnected());
    }
}

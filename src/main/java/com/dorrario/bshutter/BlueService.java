/*
 * Keeps at most one Bluetooth RFCOMM link, with each blocking step on its own thread: AcceptThread
 * or ConnectThread obtains a socket and hands it to connected(), which starts ConnectedThread. The
 * thread fields and mState are shared and are changed only under the BlueService monitor. A
 * finishing thread re-checks under that lock that its field still points to it, so a thread
 * cancelled meanwhile closes its socket or stays silent.
 */
package com.dorrario.bshutter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Bluetooth serial link. It listens for, opens and keeps one RFCOMM connection on
 * MainActivity's serial-port UUID, each in its own thread, and reports every change to
 * MainActivity's handler.
 */
public class BlueService {
    private static final String NAME = "BShutter";

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * One of MainActivity's STATE_ constants, read and written only under the BlueService lock.
     */
    private int mState;

    public BlueService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = MainActivity.STATE_NONE;
        mHandler = handler;
    }

    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(MainActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Drops any connection and listens for an incoming one.
     */
    public synchronized void start() {
        cancelConnect();
        cancelConnected();
        // A waiting listener is kept, so failed() calling start() does not reopen the server
        // socket.
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
        setState(MainActivity.STATE_LISTEN);
    }

    /**
     * Drops any attempt or connection and connects to the device.
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        // The accept thread keeps running, so an incoming connection can still win; connected()
        // then cancels this ConnectThread.
        cancelConnect();
        cancelConnected();
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
        setState(MainActivity.STATE_CONNECTING);
    }

    /**
     * Only reached from AcceptThread and ConnectThread while they hold this lock. ConnectThread
     * clears its field first, or cancelConnect() would close the socket being handed over;
     * AcceptThread's cancel() closes only its server socket.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        cancelConnect();
        cancelConnected();
        cancelAccept();
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        post(MainActivity.MESSAGE_DEVICE_NAME, MainActivity.DEVICE_NAME, device.getName());
        setState(MainActivity.STATE_CONNECTED);
    }

    public synchronized void stop() {
        cancelConnect();
        cancelConnected();
        cancelAccept();
        setState(MainActivity.STATE_NONE);
    }

    /**
     * Writes to the link; nothing is written when not connected.
     */
    public void write(byte[] out) {
        // The reference is copied under the lock but used outside it, so a slow write does not
        // hold the lock; any IOException from a link cancelled in between is swallowed in
        // ConnectedThread.write.
        ConnectedThread r;
        synchronized (this) {
            if (mState != MainActivity.STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    /**
     * A connect or a link of the given thread failed: unless it was dropped on purpose, tell the
     * user why and listen again.
     */
    private synchronized void failed(Thread thread, String reason) {
        // A thread whose field was cleared or replaced was cancelled on purpose: stop() closes the
        // link and clears mConnectedThread under the lock, so by the time the read loop's
        // IOException gets here the check fails and no toast appears.
        if (thread != mConnectThread && thread != mConnectedThread) return;
        post(MainActivity.MESSAGE_TOAST, MainActivity.TOAST, reason);
        start();
    }

    private void post(int what, String key, String text) {
        Message msg = mHandler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * No lock is taken here; every caller holds the BlueService lock, and clearing the field is
     * what marks the old thread as dropped.
     */
    private void cancelAccept() {
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
    }

    private void cancelConnect() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
    }

    private void cancelConnected() {
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private static void close(Closeable socket) {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            // Nothing more can be done with a socket that fails to close.
        }
    }

    /**
     * Accepts one connection and ends; listening again needs a new AcceptThread from start().
     */
    private class AcceptThread extends Thread {
        private BluetoothServerSocket mmServerSocket;

        AcceptThread() {
            try {
                mmServerSocket = mAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME, MainActivity.MY_UUID);
            } catch (IOException e) {
                // Listening is not possible; run() ends at once.
            }
        }

        public void run() {
            if (mmServerSocket == null) return;
            try {
                BluetoothSocket socket = mmServerSocket.accept();
                synchronized (BlueService.this) {
                    // Catches a cancel that raced the return of accept(): the stray socket is
                    // closed instead of linked.
                    if (mAcceptThread == this) connected(socket, socket.getRemoteDevice());
                    else close(socket);
                }
            } catch (IOException e) {
                // Closed by cancel().
            }
        }

        void cancel() {
            close(mmServerSocket);
            // A blocked accept() does not always end on close().
            interrupt();
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private final boolean mmSecure;
        /**
         * volatile because run() sets it while cancel() reads it from another thread; before it is
         * set, cancel() closes nothing.
         */
        private volatile BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device, boolean secure) {
            mmDevice = device;
            mmSecure = secure;
        }

        public void run() {
            try {
                mmSocket = mmSecure ? mmDevice.createRfcommSocketToServiceRecord(MainActivity.MY_UUID)
                        : mmDevice.createInsecureRfcommSocketToServiceRecord(MainActivity.MY_UUID);
                // cancel() closing the socket ends this block with an IOException, which failed()
                // then ignores.
                mmSocket.connect();
            } catch (IOException e) {
                close(mmSocket);
                failed(this, "Unable to connect device");
                return;
            }
            synchronized (BlueService.this) {
                if (mConnectThread != this) {
                    close(mmSocket);
                    return;
                }
                // Cleared first so that connected()'s cancelConnect() leaves this socket open.
                mConnectThread = null;
                connected(mmSocket, mmDevice);
            }
        }

        void cancel() {
            close(mmSocket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
        }

        public void run() {
            byte[] buffer = new byte[1024];
            try {
                InputStream in = mmSocket.getInputStream();
                while (true) {
                    int bytes = in.read(buffer);
                    // read() returns -1 once the peer closes the stream; the IOException sends
                    // that down the lost-link path.
                    if (bytes < 0) throw new IOException("end of stream");
                    // arg1 is the count of valid bytes; the copy keeps the next read from
                    // overwriting data the main thread has not handled yet.
                    mHandler.obtainMessage(MainActivity.MESSAGE_READ, bytes, -1, buffer.clone()).sendToTarget();
                }
            } catch (IOException e) {
                failed(this, "Device connection was lost");
            }
        }

        void write(byte[] buffer) {
            try {
                OutputStream out = mmSocket.getOutputStream();
                out.write(buffer);
                // The message carries the caller's array, not a copy.
                mHandler.obtainMessage(MainActivity.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                // The read loop finds the dropped link and reports it.
            }
        }

        void cancel() {
            close(mmSocket);
            // A blocked read does not always end on close().
            interrupt();
        }
    }
}

/*
 * Sends BasePrintCmd's printer commands as bytes over a Bluetooth RFCOMM socket. One shared
 * instance from getInstance holds the socket, its output stream and mState. start drops any
 * earlier link. connect opens the socket on a new thread and reports success or failure to the
 * handler given to setHandler, by way of the main thread. The WriteCmd overloads then write to the
 * stream. stop closes the socket, and it is also called when a write fails, so later writes are
 * dropped until a new connect succeeds.
 */
package com.melritor.driver;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Driver of the ZS printer: BasePrintCmd's commands written over a classic Bluetooth serial link.
 * connect works on its own thread; the Handler given to setHandler then gets a message whose data
 * holds "state" 17 once connected, or "flag" 33 when the connection fails.
 */
public class LabelBluetoothPrintDriver extends BasePrintCmd {
    public static final int STATE_CONNECTED_MESSAGE = 17;
    public static final int FLAG_CONNECT_FAILED = 33;
    /**
     * The standard Serial Port Profile UUID, so createRfcommSocketToServiceRecord opens the
     * device's serial service.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static LabelBluetoothPrintDriver instance;
    /**
     * Bound to the main looper; report posts through it, so mHandler is read and messaged on the
     * main thread rather than on the connect thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handler mHandler;
    private BluetoothSocket mSocket;
    private OutputStream mOutputStream;

    public static synchronized LabelBluetoothPrintDriver getInstance() {
        if (instance == null) {
            instance = new LabelBluetoothPrintDriver();
        }
        return instance;
    }

    /**
     * Drops any earlier link, so the driver is ready for a new connect.
     */
    public void start() {
        stop();
        mState = STATE_LISTEN;
    }

    public void connect(final BluetoothDevice device) {
        // Set before the thread starts, so callers see the connecting state at once.
        mState = STATE_CONNECTING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    // Blocks until the link is up or fails, which is why this runs off the
                    // caller's thread; any exception here or from
                    // createRfcommSocketToServiceRecord ends in the catch below and reports flag
                    // 33.
                    socket.connect();
                    // Socket, stream and state change together under the instance lock, which stop
                    // and WriteCmd(byte[]) also hold, so neither sees the three fields half set.
                    synchronized (LabelBluetoothPrintDriver.this) {
                        mSocket = socket;
                        mOutputStream = socket.getOutputStream();
                        mState = STATE_CONNECTED;
                    }
                    report("state", STATE_CONNECTED_MESSAGE);
                } catch (Exception e) {
                    mState = STATE_NONE;
                    report("flag", FLAG_CONNECT_FAILED);
                }
            }
        }).start();
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Close errors are only printed; the fields are cleared and the state reset whether or not a
     * socket existed.
     */
    public synchronized void stop() {
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mSocket = null;
        mOutputStream = null;
        mState = STATE_NONE;
    }

    // Posted to the main thread, so a handler set right after connect still gets the message.
    private void report(final String key, final int value) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mHandler != null) {
                    Message message = mHandler.obtainMessage();
                    Bundle data = new Bundle();
                    data.putInt(key, value);
                    message.setData(data);
                    mHandler.sendMessage(message);
                }
            }
        });
    }

    @Override
    public void WriteCmd(String write_str) {
        try {
            // Encodes with mCharsetName when it is non-empty, otherwise with the platform default
            // charset; an unsupported charset name prints a trace and sends nothing.
            WriteCmd(mCharsetName.length() > 0 ? write_str.getBytes(mCharsetName) : write_str.getBytes());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void WriteCmd(String write_str, boolean errdisconnect) {
        WriteCmd(write_str);
    }

    @Override
    public synchronized void WriteCmd(byte[] out) {
        // A missing link or an empty array returns without writing, so commands sent before
        // connect or after stop are silently dropped.
        if (mOutputStream == null || out.length == 0) {
            return;
        }
        try {
            mOutputStream.write(out);
            mOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write tears the link down, so every later write is skipped until connect
            // succeeds again.
            stop();
        }
    }

    @Override
    public void WriteCmd(byte[] out, int waittime) {
        WriteCmd(out);
        try {
            // Blocks the caller for waittime milliseconds after the write; an interrupt ends the
            // wait early, and the interrupt flag is set again so callers can still see it.
            Thread.sleep(waittime);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

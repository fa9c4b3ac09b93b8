/*
 * Runs one serial link at a time over classic Bluetooth. connect checks the context, the address
 * and the adapter, then hands off to Service. The Service worker thread opens an RFCOMM socket,
 * publishes its streams under the Service lock, reports connected and then stays in a read loop.
 * Every callback is posted to the main looper, so callbacks arrive in the order they were posted.
 * The volatile stopped flag, set by stop(), tells a deliberate close apart from a failed or lost
 * link, and only the latter is reported.
 */
package com.syneRio.core.printer.holinBle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * A classic Bluetooth serial (SPP) link to one device. Its PrinterCallback hears, on the main
 * thread, the states 0 (none), 2 (connecting) and 3 (connected), the error codes below, and every
 * block of bytes the device sends as a PrinterEvent(EVENT_DATA, byte[]).
 */
public class BleUnit {
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int EVENT_DATA = 1;
    public static final int ERROR_NOT_AVAILABLE = 1000;
    public static final int ERROR_CONNECT_FAILED = 1001;
    public static final int ERROR_DISCONNECTED = 1002;
    public static final int ERROR_CONTEXT = 1003;
    public static final int ERROR_NO_PERMISSION = 1008;
    public static final int ERROR_NOT_CONNECTED = 1009;
    public static final int ERROR_WRITE_FAILED = 1010;
    public static final int ERROR_NULL = 9999;
    /**
     * The well-known Serial Port Profile service UUID; createRfcommSocketToServiceRecord finds the
     * device's channel by it.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final PrinterCallback callback;
    /**
     * Callbacks go through this main-looper handler because connect and read run on a worker
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Service service = new Service();

    public BleUnit(Context context, PrinterCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * The checks run in this order, so a null context gives 1003 even when the address is also
     * null; a refused call never posts STATE_CONNECTING.
     */
    public void connect(String address) {
        if (context == null) {
            refuse(ERROR_CONTEXT);
            return;
        }
        if (address == null) {
            refuse(ERROR_NULL);
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter is null on a device without Bluetooth, and a disabled radio is refused
        // the same way.
        if (adapter == null || !adapter.isEnabled()) {
            refuse(ERROR_NOT_AVAILABLE);
            return;
        }
        service.connect(adapter, address);
    }

    public Service getService() {
        return service;
    }

    /**
     * Writes the bytes on the calling thread, so they are sent when this returns.
     */
    public void sendData(byte[] data) {
        // Before the link is up, or after stop(), output is null and the callback gets
        // ERROR_NOT_CONNECTED instead.
        service.write(data);
    }

    private void state(final int state) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onState(state);
            }
        });
    }

    // A connect that can't start ends as a failed one does: the error, then state 0.
    private void refuse(int error) {
        error(error);
        state(STATE_NONE);
    }

    private void error(final int error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }

    /**
     * The link itself: a connect thread, then a thread reading what the device sends.
     */
    public class Service {
        private BluetoothSocket socket;
        private InputStream input;
        private OutputStream output;
        /**
         * Volatile because the worker thread reads it in fail and read without holding the lock.
         */
        private volatile boolean stopped;

        void connect(final BluetoothAdapter adapter, final String address) {
            // Closing any earlier link sets stopped first, so that link's read loop ends without
            // reporting a disconnect; the flag is then cleared for this link.
            stop();
            stopped = false;
            state(STATE_CONNECTING);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BluetoothSocket s = null;
                    try {
                        // A running discovery scan slows the connection, so it is cancelled first.
                        adapter.cancelDiscovery();
                        s = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
                        s.connect();
                        // Holding the lock keeps stop() and write() from seeing half-set fields;
                        // if stop() ran during the blocking connect, stopped is true and the new
                        // socket is closed with no callback.
                        synchronized (Service.this) {
                            if (stopped) {
                                s.close();
                                return;
                            }
                            socket = s;
                            input = s.getInputStream();
                            output = s.getOutputStream();
                        }
                    } catch (SecurityException e) {
                        fail(s, ERROR_NO_PERMISSION);
                        return;
                    } catch (IOException | RuntimeException e) {
                        fail(s, ERROR_CONNECT_FAILED);
                        return;
                    }
                    state(STATE_CONNECTED);
                    // The read loop runs on this same thread, which therefore lives as long as the
                    // link.
                    read(input);
                }
            }).start();
        }

        private void fail(BluetoothSocket s, int error) {
            // Close errors are ignored because the link is being dropped anyway; a stop() made
            // meanwhile keeps the failure silent.
            try {
                if (s != null) {
                    s.close();
                }
            } catch (IOException ignored) {
            }
            if (!stopped) {
                error(error);
                state(STATE_NONE);
            }
        }

        private void read(InputStream in) {
            // Each read fills at most 1024 bytes. The block is copied to its exact length because
            // the buffer is reused, so a 5-byte read posts a 5-byte array.
            byte[] buffer = new byte[1024];
            try {
                int n;
                // The loop ends on -1 at end of stream, or on the IOException thrown when the
                // socket is closed by stop() or by the device.
                while ((n = in.read(buffer)) != -1) {
                    final byte[] data = Arrays.copyOf(buffer, n);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onEvent(new PrinterEvent(EVENT_DATA, data));
                        }
                    });
                }
            } catch (IOException ignored) {
            }
            // The device went away, unless stop() closed the link on purpose.
            if (!stopped) {
                // stop() clears the fields so a later sendData reports ERROR_NOT_CONNECTED.
                stop();
                error(ERROR_DISCONNECTED);
                state(STATE_NONE);
            }
        }

        synchronized void write(byte[] data) {
            // A write error posts ERROR_WRITE_FAILED but leaves the state unchanged; only the read
            // loop reports a lost link.
            if (output == null) {
                error(ERROR_NOT_CONNECTED);
                return;
            }
            try {
                output.write(data);
                output.flush();
            } catch (IOException e) {
                error(ERROR_WRITE_FAILED);
            }
        }

        /**
         * Closes the link without telling the callback, so a caller that replaces the device is not
         * told that the new one went away.
         */
        public synchronized void stop() {
            // Set before closing, so the read thread woken by the close already sees it and stays
            // silent.
            stopped = true;
            try {
                if (input != null) {
                    input.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
            input = null;
            output = null;
        }
    }
}

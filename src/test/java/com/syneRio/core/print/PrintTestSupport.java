/*
 * Bluetooth fixture for the print tests. setUpBluetooth must run first, because every other helper
 * uses the static app and adapter it fills in. device and bond create shadow remote devices and
 * mark them bonded, and socket returns the RFCOMM socket the app will also get. written, readUntil
 * and waitFor read back what the app sent, pumping the main looper until a condition holds or ten
 * seconds pass.
 */
package com.syneRio.core.print;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.syneRio.core.base.ToastCompat;
import com.syneRio.core.blueTooth.BlueToothManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Bluetooth set-up shared by the print tests: an enabled adapter, permissions, bonded devices. */
class PrintTestSupport {
    static Application app;
    static BluetoothAdapter adapter;

    static void setUpBluetooth() {
        app = RuntimeEnvironment.getApplication();
        ToastCompat.init(app);
        BlueToothManager.closeAll();
        // Permissions are granted on the shadow application up front, so the app's runtime checks
        // for scanning, connecting and location pass without any prompt.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    static BluetoothDevice device(String address, String name, int bondState) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        // BluetoothClass has no public constructor, so one is built by reflection with the imaging
        // major class. Code that filters devices by class then sees an imaging device.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.IMAGING)));
        return device;
    }

    static void bond(BluetoothDevice... devices) {
        Set<BluetoothDevice> set = new HashSet<>();
        for (BluetoothDevice d : devices) {
            set.add(d);
        }
        // This replaces the adapter's whole bonded set with exactly these devices; passing the
        // same device twice leaves one entry.
        shadowOf(adapter).setBondedDevices(set);
    }

    /** Robolectric hands every device the same RFCOMM socket. */
    static BluetoothSocket socket(BluetoothDevice device) throws Exception {
        return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** What the app has written to the device so far. */
    static String written(BluetoothSocket socket) {
        try {
            // Reading the available bytes consumes them from the sink, so each call returns only
            // what was written since the previous call.
            InputStream sink = shadowOf(socket).getOutputStreamSink();
            byte[] data = new byte[sink.available()];
            sink.read(data);
            // The bytes are decoded as GBK, so tests can compare them with expected text directly.
            return new String(data, Charset.forName("GBK"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads what the app writes to the device, from another thread, until done accepts it. */
    static String readUntil(BluetoothSocket socket, Predicate<String> done) throws InterruptedException {
        StringBuilder out = new StringBuilder();
        // Since written consumes what it returns, each poll appends only the new bytes, and done
        // always sees the whole output so far.
        waitFor(() -> done.test(out.append(written(socket)).toString()));
        return out.toString();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Idling the main looper between polls runs callbacks that background threads posted,
            // and the short sleep gives those threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}

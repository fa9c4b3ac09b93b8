package com.syneRio.core.start;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.syneRio.core.common.SQLiteHelper;

import org.robolectric.util.ReflectionHelpers;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

/** Shared by the start tests and the example: waiting on the main looper, the page cache rows. */
class StartSupport {

    /** Runs the main looper until the condition holds (network answers come from okhttp's threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The helper is a static singleton: each test gets one on its own app's database. */
    static void newDatabase() {
        ReflectionHelpers.setStaticField(SQLiteHelper.class, "dbHelper", null);
    }

    /** "md5 bytes" of each weex_page row, in order. */
    static String cacheRows() {
        StringBuilder rows = new StringBuilder();
        try (Cursor c = SQLiteHelper.getInstance().getReadableDatabase().rawQuery("select md5, bytes from weex_page", null)) {
            while (c.moveToNext()) {
                byte[] bytes = c.getBlob(1);
                rows.append(c.getString(0)).append(' ').append(bytes == null ? null : new String(bytes)).append('\n');
            }
        }
        return rows.toString();
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8"));
        return String.format("%032x", new BigInteger(1, digest));
    }
}

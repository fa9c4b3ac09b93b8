/*
 * Runs the whole start path for a person to inspect rather than assert on. One queued response
 * holds the bundle, and the page server binds to a free local port. After the page instance
 * receives a template, print walks the decor view depth-first. The same view is then drawn into a
 * bitmap and saved as a PNG.
 */
package com.syneRio.core.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syneRio.core.Constant;
import com.syneRio.core.MainActivity;
import com.syneRio.core.base.WeexBasicActivity;
import com.taobao.weex.RenderContainer;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/**
 * The start command (README): starts the app as Android does (WeexApplication from the manifest, then the
 * launcher MainActivity) against a local page server on 127.0.0.1 serving example/index.js, prints what
 * the screen shows and saves a screenshot to target/start-example.png.
 * mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void run() throws Exception {
        MockWebServer server = new MockWebServer();
        // The whole bundle is read into an okio Buffer and queued as the only response, so only
        // the first request gets it.
        try (InputStream bundle = StartExample.class.getResourceAsStream("/example/index.js")) {
            server.enqueue(new MockResponse().setBody(new Buffer().readFrom(bundle)));
        }
        // Port 0 lets the system choose a free port, which getPort then reports for building the
        // URL.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // the app read mainUrl from app-core.json at start; point it at the local page server
        Constant.MAIN_URL = "http://127.0.0.1:" + server.getPort() + "/index.js";
        System.out.println("Page server: " + Constant.MAIN_URL);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        // A non-null template means the fetched bundle has reached the page instance.
        StartSupport.waitFor(() -> WeexBasicActivity.mInstance.getTemplate() != null);
        System.out.println("Screen:");
        print(screen);

        // Native graphics mode makes draw produce real pixels. The bitmap takes the decor view's
        // laid-out size, and PNG ignores the quality argument because it is lossless.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File file = new File("target/start-example.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        server.shutdown();
    }

    /**
     * Skips an invisible view together with its whole subtree, prints TextViews that have text,
     * and for the render container prints the page URL and its trimmed template, with every line
     * indented four spaces.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof RenderContainer) {
            // The page shown is taken from the static WeexBasicActivity.mInstance, not from the
            // container view itself.
            WXSDKInstance page = WeexBasicActivity.mInstance;
            String template = page.getTemplate();
            System.out.println("  page " + page.getBundleUrl() + (template == null ? " (empty)"
                    : " rendering bundle:\n    " + template.trim().replace("\n", "\n    ")));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

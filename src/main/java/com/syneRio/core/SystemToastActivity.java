/*
 * Shows the "info" text from its launching intent in a title-less window and registers itself in
 * WebSocketService.doingInfoActivity while alive, clearing that reference in onDestroy.
 */
package com.syneRio.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.syneRio.core.websocket.WebSocketService;

public class SystemToastActivity extends Activity {

    TextView  textView ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sys_toast_activity);
        textView = findViewById(R.id.tips);
        String info = this.getIntent().getStringExtra("info");
        textView.setText(info);
        WebSocketService.doingInfoActivity = SystemToastActivity.this ;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // When the running activity is relaunched, the new intent's text replaces the old one.
        String info = intent.getStringExtra("info");
        textView.setText(info);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WebSocketService.doingInfoActivity = null;
    }
}

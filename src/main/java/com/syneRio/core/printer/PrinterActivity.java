/*
 * Shows a print screen that reads a print job (config, item list, paper length and print type)
 * from the printWithConfig storage, lets the user pick 1 to 4 copies, and hands the job to
 * PrintQueueManager either as a queued task or as an immediate print. The print way, queue or
 * real-time, is read asynchronously from WeexApplication.wxStorage in onResume and relayed through
 * printWayHandler to checkPrintMode. It is kept in the static printModeWay alongside the static
 * fields of PrinterUtil. Printing is enabled only while PrinterUtil holds a Bluetooth device and a
 * config was parsed; otherwise PrintDeviceManager is opened, and its return re-checks the device.
 * setState makes every button, label and loading-overlay change on the UI thread, because print
 * work runs on worker threads.
 */
package com.syneRio.core.printer;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syneRio.core.ENV;
import com.syneRio.core.R;
import com.syneRio.core.base.ToastCompat;
import com.syneRio.core.base.WeexApplication;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.appfram.storage.IWXStorageAdapter;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.umcrash.UMCrash;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static com.syneRio.core.printer.PrinterUtil.PRINT_MODE_FAST;
import static com.syneRio.core.printer.PrinterUtil.PRINT_MODE_NORMAL;
import static com.syneRio.core.printer.PrinterUtil.PRINT_MODE_WAY_CURRENT;
import static com.syneRio.core.printer.PrinterUtil.PRINT_MODE_WAY_QUEUE;

public class PrinterActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * num1 to num4 are the copy-count buttons; one of them is drawn as selected (gray background,
     * ccc text) and its number is held in printNum.
     */
    Button num1;
    Button num2;
    Button num3;
    Button num4;
    Button mode;
    Button printLable;
    Button stopFastPrintModeBtn;
    Button device;
    TextView loadingHint;
    TextView blue_manager;
    AppCompatButton fastPrintModeBtn;
    /**
     * Item list parsed from storage and put into every print task.
     */
    JSONArray printList;
    /**
     * Either "text" (the default when unset) or "image"; it decides how totalRowLength is derived
     * for the ZS type.
     */
    String printType;
    RelativeLayout loadingLayout;
    private static final int REQUEST_CODE = 4;
    private static final int STATE_NONE = 0; // we're doing nothing
    /**
     * setState handles only STATE_NONE, STATE_PRINTING and STATE_CONNECTED; the querying and
     * connecting values fall through its switch with no change.
     */
    private static final int STATE_QUERYING = 1; // now  query
    private static final int STATE_CONNECTING = 2; // now connecting
    private static final int STATE_CONNECTED = 3; // now connected to a remote device
    private static final int STATE_PRINTING = 4;
    /**
     * Static, so it outlives one instance of the screen; it starts as real-time until
     * checkPrintWay replaces it.
     */
    static String printModeWay = PRINT_MODE_WAY_CURRENT;
    Context context;
    /**
     * 总打印个数
     */
    int printNum = 0;
    public static WXSDKInstance mInstance;
    /**
     * Parsed from storage in onCreate; it stays null when the stored config or list is missing,
     * which keeps printing disabled.
     */
    private Map printConfigMap = null;
    /**
     * Gate checked by printOrderButton; it becomes true only through setCurrentBluetoothDevice or
     * setState reaching the connected state.
     */
    Boolean printClickAble = false;
    /**
     * True when the config's type is "ZS"; it selects the ZS device, the ZS print-way key and the
     * totalRowLength lookup.
     */
    boolean isZhenshiPrinter = false;
    /**
     * Row width sent with each task: from a rowLength entry in text mode, from the stored paper
     * length in image mode, and 0 otherwise.
     */
    int totalRowLength = 0;
    /**
     * Cleared by the stop-fast-mode button so a pending queued auto-finish does not close the
     * screen; set again by the fast-mode button.
     */
    boolean autoFinishAbleStatus = true;
    BluetoothDevice currentBluetoothDevice;
    /**
     * Relays the asynchronous storage result to checkPrintMode; code 100 is the only message it
     * acts on. It is built with the no-arg constructor while the activity is created on the main
     * thread, so it runs on the main looper.
     */
    Handler printWayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                checkPrintMode();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Permissions still to request; checkPermission fills it and requestPermission reads it.
     */
    ArrayList<String> per = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.printer_layout);
        Toolbar toolbar = findViewById(R.id.bmtool_bar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.back_btn);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrinterActivity.this.finish();
            }
        });
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        context = this;
        initViewAndListener();
        // checkPermission must run first, because requestPermission only asks for what was
        // collected in per.
        checkPermission();
        requestPermission();

        // String.valueOf turns a null storage result into the text "null", which is why the check
        // below compares against that string.
        String printConfig = String.valueOf(ENV.getStorage("printWithConfig", "printConfig"));
        String printListJson = String.valueOf(ENV.getStorage("printWithConfig", "printList"));
        String paperLength = String.valueOf(ENV.getStorage("printWithConfig", "paperLength"));
        printType = String.valueOf(ENV.getStorage("printWithConfig", "printType", "text"));

        System.out.println("打印参数" + printConfig + "订单" + printListJson);

        // Returning here leaves printConfigMap null and skips device setup and the print thread,
        // so the screen stays with printing disabled.
        if (printConfig == null || printConfig.equals("null") || printListJson == null || printListJson.equals("null")) {
            ToastCompat.s("打印配置异常~");
            return;
        }

        printConfigMap = (Map) JSON.parse(printConfig);
        isZhenshiPrinter = printConfigMap.get("type").equals("ZS");
        printList = JSONArray.parseArray(printListJson);

        if (isZhenshiPrinter) {
            // 最大字符个数
            if (printType.equals("text")) {
                // Scans every entry without stopping, so if several have type rowLength the last
                // one wins: lengths 32 then 48 give 48.
                for (JSONObject tmp : (Iterable<JSONObject>) (Iterable) printList) {
                    if (tmp.containsKey("type") && tmp.getString("type").equals("rowLength")) {
                        totalRowLength = tmp.getInteger("length");
                    }
                }
            } else if (printType.equals("image")) {
                // A paper length that is not an integer, such as the text "null" when unset, is
                // reported to both crash reporters and leaves the width at 0.
                try {
                    totalRowLength = Integer.parseInt(paperLength);
                } catch (Exception e) {
                    e.printStackTrace();
                    CrashReport.postCatchedException(e);
                    UMCrash.generateCustomLog(e, "PRINT_ERROR");
                    totalRowLength = 0;
                }
            }
        }
        // Must follow parsing because it needs printConfigMap to enable printing; true opens the
        // device manager at once when no device is known.
        setCurrentBluetoothDevice(true);

        // 开启打印线程
        PrintQueueManager.startPrintThread();
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("resume");
        // Re-read on every resume, so a print way changed elsewhere takes effect when the user
        // comes back.
        checkPrintWay();
    }

    /**
     * 检查打印模式
     */
    private void checkPrintWay() {
        // A stored "CURRENT" selects real-time and any other real value selects queue. A missing,
        // "null" or "undefined" value falls back to queue for ZS and to real-time otherwise, and
        // the same fallbacks apply if getItem throws. Example: a stored "abc" on a non-ZS printer
        // gives queue.
        if (isZhenshiPrinter) {
            try {
                WeexApplication.wxStorage.getItem("ZS_PRINT_MODE_WAY", new IWXStorageAdapter.OnResultReceivedListener() {
                    @Override
                    public void onReceived(Map<String, Object> map) {
                        if (map.containsKey("data") && !"null".equals(String.valueOf(map.get("data")))
                                && !"undefined".equals(String.valueOf(map.get("data")))) {
                            if (String.valueOf(map.get("data")).equals(PRINT_MODE_WAY_CURRENT)) {
                                PrinterUtil.ZS_PRINT_MODE_WAY = PRINT_MODE_WAY_CURRENT;
                            } else {
                                PrinterUtil.ZS_PRINT_MODE_WAY = PRINT_MODE_WAY_QUEUE;
                            }
                        } else {
                            PrinterUtil.ZS_PRINT_MODE_WAY = PRINT_MODE_WAY_QUEUE;
                        }
                        // printModeWay is updated before the message is sent, so checkPrintMode
                        // reads the new value.
                        printModeWay = PrinterUtil.ZS_PRINT_MODE_WAY;
                        Message message = printWayHandler.obtainMessage();
                        message.what = 100;
                        printWayHandler.sendMessage(message);
                    }
                });
            } catch (Exception e) {
                CrashReport.postCatchedException(e);
                UMCrash.generateCustomLog(e, "PRINT_ERROR");
                PrinterUtil.ZS_PRINT_MODE_WAY = PRINT_MODE_WAY_QUEUE;
                printModeWay = PrinterUtil.ZS_PRINT_MODE_WAY;
                Message message = printWayHandler.obtainMessage();
                message.what = 100;
                printWayHandler.sendMessage(message);
            }
        } else {
            try {
                WeexApplication.wxStorage.getItem("RM_PRINT_MODE_WAY", new IWXStorageAdapter.OnResultReceivedListener() {
                    @Override
                    public void onReceived(Map<String, Object> map) {
                        if (map.containsKey("data") && !"null".equals(String.valueOf(map.get("data")))
                                && !"undefined".equals(String.valueOf(map.get("data")))) {
                            if (String.valueOf(map.get("data")).equals(PRINT_MODE_WAY_CURRENT)) {
                                PrinterUtil.RM_PRINT_MODE_WAY = PRINT_MODE_WAY_CURRENT;
                            } else {
                                PrinterUtil.RM_PRINT_MODE_WAY = PRINT_MODE_WAY_QUEUE;
                            }
                        } else {
                            PrinterUtil.RM_PRINT_MODE_WAY = PRINT_MODE_WAY_CURRENT;
                        }
                        printModeWay = PrinterUtil.RM_PRINT_MODE_WAY;
                        Message message = printWayHandler.obtainMessage();
                        message.what = 100;
                        printWayHandler.sendMessage(message);
                    }
                });
            } catch (Exception e) {
                CrashReport.postCatchedException(e);
                UMCrash.generateCustomLog(e, "PRINT_ERROR");
                PrinterUtil.RM_PRINT_MODE_WAY = PRINT_MODE_WAY_CURRENT;
                printModeWay = PrinterUtil.RM_PRINT_MODE_WAY;
                Message message = printWayHandler.obtainMessage();
                message.what = 100;
                printWayHandler.sendMessage(message);
            }
        }
    }

    /**
     * Real-time way hides both fast-mode buttons. Queue way with fast mode shows the stop button
     * and calls printOrderButton(true) at once, so resuming or tapping fast mode queues the order
     * and may close the screen. Queue way with normal mode shows the start button. The mode label
     * is refreshed in every branch.
     */
    private void checkPrintMode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (printModeWay.equals(PRINT_MODE_WAY_CURRENT)) {
                    fastPrintModeBtn.setVisibility(View.GONE);
                    stopFastPrintModeBtn.setVisibility(View.GONE);
                } else if (PrinterUtil.PRINT_MODE.equals(PRINT_MODE_FAST)) {
                    fastPrintModeBtn.setVisibility(View.GONE);
                    stopFastPrintModeBtn.setVisibility(View.VISIBLE);
                    printOrderButton(true);
                } else {
                    fastPrintModeBtn.setVisibility(View.VISIBLE);
                    stopFastPrintModeBtn.setVisibility(View.GONE);
                }
                getQueueSize();
            }
        });
    }

    /**
     * Takes the device for the current printer type from PrinterUtil; with init true, a missing
     * device or config opens PrintDeviceManager with autoFinish set.
     */
    public void setCurrentBluetoothDevice(boolean init) {
        if (isZhenshiPrinter) {
            currentBluetoothDevice = PrinterUtil.bluetoothDeviceForZS;
        }else{
            currentBluetoothDevice = PrinterUtil.bluetoothDeviceForRM;
        }
        // Without a loaded config there is nothing to print, so printing stays off.
        if (currentBluetoothDevice != null && printConfigMap != null) {
            setState(STATE_CONNECTED);
            // setState also writes this flag, but inside a runnable that is posted when called off
            // the UI thread; setting it here makes it take effect immediately.
            printClickAble = true;
        } else {
            setState(STATE_NONE);
            printClickAble = false;
            if (init) {
                showBluetoothDeviceManagerDialog(true);
            }
        }
    }

    /**
     * Binds views and listeners; it has to run before setState or checkPrintMode, which use these
     * views.
     */
    public void initViewAndListener() {
        device = findViewById(R.id.btOpenDialogue);
        num1 = findViewById(R.id.num1);
        num2 = findViewById(R.id.num2);
        num3 = findViewById(R.id.num3);
        num4 = findViewById(R.id.num4);
        mode = findViewById(R.id.mode);

        num1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tapped button gets a gray background and ccc text and the other three the
                // reverse; num2 to num4 follow the same pattern.
                num1.setBackgroundColor(getResources().getColor(R.color.gray));
                num1.setTextColor(getResources().getColor(R.color.ccc));
                num2.setBackgroundColor(getResources().getColor(R.color.ccc));
                num2.setTextColor(getResources().getColor(R.color.gray));
                num3.setBackgroundColor(getResources().getColor(R.color.ccc));
                num3.setTextColor(getResources().getColor(R.color.gray));
                num4.setBackgroundColor(getResources().getColor(R.color.ccc));
                num4.setTextColor(getResources().getColor(R.color.gray));
                printNum = 1;
            }
        });
        num2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                num2.setBackgroundColor(getResources().getColor(R.color.gray));
                num2.setTextColor(getResources().getColor(R.color.ccc));
                num1.setBackgroundColor(getResources().getColor(R.color.ccc));
                num1.setTextColor(getResources().getColor(R.color.gray));
                num3.setBackgroundColor(getResources().getColor(R.color.ccc));
                num3.setTextColor(getResources().getColor(R.color.gray));
                num4.setBackgroundColor(getResources().getColor(R.color.ccc));
                num4.setTextColor(getResources().getColor(R.color.gray));
                printNum = 2;
            }
        });
        num3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                num3.setBackgroundColor(getResources().getColor(R.color.gray));
                num3.setTextColor(getResources().getColor(R.color.ccc));
                num1.setBackgroundColor(getResources().getColor(R.color.ccc));
                num1.setTextColor(getResources().getColor(R.color.gray));
                num2.setBackgroundColor(getResources().getColor(R.color.ccc));
                num2.setTextColor(getResources().getColor(R.color.gray));
                num4.setBackgroundColor(getResources().getColor(R.color.ccc));
                num4.setTextColor(getResources().getColor(R.color.gray));
                printNum = 3;
            }
        });
        num4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                num4.setBackgroundColor(getResources().getColor(R.color.gray));
                num4.setTextColor(getResources().getColor(R.color.ccc));
                num1.setBackgroundColor(getResources().getColor(R.color.ccc));
                num1.setTextColor(getResources().getColor(R.color.gray));
                num2.setBackgroundColor(getResources().getColor(R.color.ccc));
                num2.setTextColor(getResources().getColor(R.color.gray));
                num3.setBackgroundColor(getResources().getColor(R.color.ccc));
                num3.setTextColor(getResources().getColor(R.color.gray));
                printNum = 4;
            }
        });
        // Initial selection is one copy, matching printNum = 1 below.
        num1.setBackgroundColor(getResources().getColor(R.color.gray));
        num1.setTextColor(getResources().getColor(R.color.ccc));
        num2.setBackgroundColor(getResources().getColor(R.color.ccc));
        num2.setTextColor(getResources().getColor(R.color.gray));
        num3.setBackgroundColor(getResources().getColor(R.color.ccc));
        num3.setTextColor(getResources().getColor(R.color.gray));
        num4.setBackgroundColor(getResources().getColor(R.color.ccc));
        num4.setTextColor(getResources().getColor(R.color.gray));
        printNum = 1;
        loadingLayout = findViewById(R.id.loadingLayout);
        loadingHint = findViewById(R.id.loadingHint);
        printLable = findViewById(R.id.btPrintLabel);
        // Manual print passes autoFinish false, so the screen stays open after the job is sent.
        printLable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                printOrderButton(false);
            }
        });
        blue_manager = findViewById(R.id.blue_manager);
        blue_manager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBluetoothDeviceManagerDialog(false);
            }
        });

        fastPrintModeBtn = findViewById(R.id.fastPrintModeBtn);

        // Sets fast mode for the whole process and re-arms auto-finish; checkPrintMode then prints
        // at once when the way is queue.
        fastPrintModeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrinterUtil.PRINT_MODE = PRINT_MODE_FAST;
                autoFinishAbleStatus = true;
                checkPrintMode();

            }
        });

        stopFastPrintModeBtn = findViewById(R.id.stopFastPrintModeBtn);

        // Returns to normal mode and clears autoFinishAbleStatus, so a queued job already waiting
        // its 2 s does not close the screen.
        stopFastPrintModeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrinterUtil.PRINT_MODE = PRINT_MODE_NORMAL;
                autoFinishAbleStatus = false;
                checkPrintMode();
            }
        });
    }

    /**
     * Example: fast mode, queue way and 3 waiting tasks give the queue-fast label followed by 3.
     * Any real-time way gives the real-time label, even when PRINT_MODE is fast. Nothing is
     * written while PrintQueueManager.queue is null.
     */
    private void getQueueSize() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String modeStr = "";
                if (PrinterUtil.PRINT_MODE.equals(PrinterUtil.PRINT_MODE_FAST) && printModeWay.equals(PrinterUtil.PRINT_MODE_WAY_QUEUE)) {
                    modeStr = "【队列-快打模式】";
                } else if (PrinterUtil.PRINT_MODE.equals(PrinterUtil.PRINT_MODE_NORMAL) && printModeWay.equals(PrinterUtil.PRINT_MODE_WAY_QUEUE)) {
                    modeStr = "【队列-普通模式】";
                } else {
                    modeStr = "【实时模式】";
                }
                if (PrintQueueManager.queue != null) {
                    mode.setText(modeStr + " 当前打印队列数：" + PrintQueueManager.queue.size());
                }
            }
        });
    }

    /**
     * Posts to the UI thread because the worker threads in printOrderButton call it.
     */
    public void setState(int state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case STATE_NONE:
                        printClickAble = false;
                        loadingLayout.clearAnimation();
                        loadingLayout.setVisibility(View.GONE);
                        device.setText("点击连接打印机");
                        printLable.setText("请先连接打印机");
                        printLable.setBackgroundColor(getResources().getColor(R.color.gray));
                        break;
                    // Disables further clicks until the worker thread returns the screen to the
                    // connected state.
                    case STATE_PRINTING:
                        printClickAble = false;
                        loadingLayout.setVisibility(View.VISIBLE);
                        if (printModeWay.equals(PRINT_MODE_WAY_QUEUE)) {
                            printLable.setText("正在添加打印任务至队列...");
                            loadingHint.setText("正在至打印队列...");
                        } else {
                            printLable.setText("正在打印订单...");
                            loadingHint.setText("正在打印订单...");
                        }

                        printLable.setBackgroundColor(getResources().getColor(R.color.gray));
                        break;
                    // Entering this state fires the connectPrinterBluetooth global event to
                    // mInstance with the config id and device name; every print ends here, so the
                    // event fires again after each job.
                    case STATE_CONNECTED:
                        printClickAble = true;
                        loadingLayout.clearAnimation();
                        loadingLayout.setVisibility(View.GONE);
                        if (currentBluetoothDevice != null) {
                            device.setText("打印机已连接：" + currentBluetoothDevice.getName());
                        }
                        printLable.setText("打印订单");
                        printLable.setBackgroundColor(getResources().getColor(R.color.main));
                        if (mInstance != null && currentBluetoothDevice != null && currentBluetoothDevice.getName() != null && currentBluetoothDevice.getName().length() > 0) {
                            Map<String, Object> param = new HashMap<>();
                            param.put("id", printConfigMap.get("id"));
                            param.put("name", currentBluetoothDevice.getName());
                            mInstance.fireGlobalEventCallback("connectPrinterBluetooth", param);
                        }
                        break;
                }
            }
        });

    }

    public void openPortDialogueClicked(android.view.View v) {

        showBluetoothDeviceManagerDialog(false);
    }

    /**
     * Uses request code 1, but onActivityResult ignores the code and re-reads the device on any
     * result. Extras are sent only when a config is loaded.
     */
    private void showBluetoothDeviceManagerDialog(boolean autoFinish) {
        Intent intent = new Intent(this, PrintDeviceManager.class);
        if (printConfigMap != null) {
            intent.putExtra("printConfigMap", JSON.toJSONString(printConfigMap));
            intent.putExtra("autoFinish", autoFinish);
        }
        startActivityForResult(intent, 1);
    }

    /**
     * Does nothing until printClickAble is true. The chosen copy count is written into
     * printConfigMap, and each task takes its own copy of the config.
     */
    public void printOrderButton(Boolean autoFinish) {
        if (printClickAble) {
            printConfigMap.put("printNum", printNum);
            JSONObject printInfo = new JSONObject();
            printInfo.put("printList", printList);
            printInfo.put("printConfigMap", new HashMap(printConfigMap));
            printInfo.put("printType", printType);
            printInfo.put("totalRowLength", totalRowLength);
            // Queue way only adds the task to PrintQueueManager. After 2 s (auto-finish) or 0.5 s
            // the button returns to connected, and with auto-finish and autoFinishAbleStatus still
            // set the screen closes.
            if (printModeWay.equals(PRINT_MODE_WAY_QUEUE)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        setState(PrinterActivity.STATE_PRINTING);
                        PrintQueueManager.addTask(printInfo);
                        getQueueSize();
                        try {
                            if (autoFinish) {
                                Thread.sleep(2000);
                                setState(PrinterActivity.STATE_CONNECTED);
                                if (autoFinishAbleStatus) {
                                    finish();
                                }
                            } else {
                                Thread.sleep(500);
                                setState(PrinterActivity.STATE_CONNECTED);
                            }
                        } catch (InterruptedException e) {
                            setState(PrinterActivity.STATE_CONNECTED);
                        }
                    }
                }).start();
            } else {
                // Real-time way runs printItem on this worker thread, then pauses 600 ms before
                // re-enabling the button.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            setState(PrinterActivity.STATE_PRINTING);
                            PrintQueueManager.printItem(printInfo);
                            Thread.sleep(600);
                            setState(PrinterActivity.STATE_CONNECTED);
                        } catch (InterruptedException e) {
                            setState(PrinterActivity.STATE_CONNECTED);
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Only the real-time way closes the device here; in the queue way it is left open when the
        // screen closes.
        if (printModeWay.equals(PRINT_MODE_WAY_CURRENT))
            PrintQueueManager.closeDevice();
        super.onDestroy();
    }

    /**
     * Collects the permissions that have not been granted yet into {@code per}.
     */
    private void checkPermission() {
        // Only the BLUETOOTH permission is checked.
        String[] permissions = new String[]{Manifest.permission.BLUETOOTH};
        for (String permission : permissions) {
            if ((ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED))
                per.add(permission);
        }
    }

    private void requestPermission() {
        // No request is made when everything is already granted.
        if (per.size() > 0) {
            String[] permissions = new String[per.size()];
            ActivityCompat.requestPermissions(this, per.toArray(permissions), REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // false means a still-missing device does not reopen the manager, which would otherwise
        // bounce straight back into this callback.
        setCurrentBluetoothDevice(false);
        getQueueSize();
    }
}

/*
 * Screen that lets the user connect, disconnect and configure two kinds of Bluetooth printers,
 * called "RM" and "ZS", and shows each one's link, print mode and pending queue count. It reads
 * and writes state that is shared through static fields of PrinterUtil and PrintQueueManager
 * rather than held by this activity. A connect request opens BluetoothDeviceList for a result. On
 * RESULT_OK, connectDevice takes PrinterUtil.lastCheckDevice and the static deviceChooseType and
 * connects either through LabelBluetoothPrintDriver (ZS) or BleUnit (RM). On success the live
 * driver is published to PrintQueueManager. When launched with a printConfigMap extra, the screen
 * can open the chooser on its own and close itself once the link is up.
 */
package com.syneRio.core.printer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syneRio.core.AllowPermissions;
import com.syneRio.core.R;
import com.syneRio.core.base.ToastCompat;
import com.syneRio.core.base.WeexApplication;
import com.syneRio.core.printer.holinBle.BleUnit;
import com.syneRio.core.printer.holinBle.PrinterCallback;
import com.syneRio.core.printer.holinBle.PrinterEvent;
import com.melritor.driver.LabelBluetoothPrintDriver;
import com.taobao.weex.appfram.storage.IWXStorageAdapter;

import java.util.Map;

public class PrintDeviceManager extends Activity {


    /**
     * Parsed from the "printConfigMap" JSON extra. Its "type" entry chooses which printer to
     * auto-connect, and the whole map is passed back to the device list as JSON.
     */
    Map printConfigMap = null;
    /**
     * When true, either connect path finishes this activity as soon as the link reports connected,
     * so the caller returns straight to printing.
     */
    Boolean autoFinish = false;
    /**
     * Runtime permissions passed to AllowPermissions. They are only checked on Android 12 (S) and
     * above, where BLUETOOTH_CONNECT and BLUETOOTH_SCAN exist.
     */
    protected String[] permissions;
    Button connectRMPrinter, disConnectRMPrinter, connectZSPrinter, disConnectZSPrinter, printQueueControlBtn;
    TextView rmBluetoothInfoStr, rmPrinterQueueSizeStr, zsPrinterQueueSizeStr, zsBluetoothInfoStr, rmPrintModeStr,zsPrintModeStr;
    Button zsChangePrintMode, rmChangePrintMode, back;
    RelativeLayout loadingLayout;
    Context context;
    /**
     * Static so the value set before launching the device list is still there when connectDevice
     * runs after the result comes back. It also means every instance shares it.
     */
    static String deviceChooseType;
    /**
     * The BleUnit of the current RM attempt. It is copied to PrintQueueManager.blue only when the
     * callback reports STATE_CONNECTED.
     */
    static BleUnit blue;

    public PrintDeviceManager(){
        permissions=new String[]{
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before the three refresh calls, because they write into the view
        // fields it looks up.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题
        setContentView(R.layout.print_device_manager);

        initView();
        context = this;

        setCurrentBluetoothName();
        setCurrentPrintMode();
        getQueueSize();

        // The auto-connect flow only starts when a config is supplied. Without one, the screen is
        // purely manual.
        autoFinish = getIntent().getBooleanExtra("autoFinish", false);
        String configStr = getIntent().getStringExtra("printConfigMap");
        if (configStr != null) {
            printConfigMap = (Map) JSON.parse(configStr);
            checkAutoConnect();
        }
    }

    /**
     * Also hides the loading overlay, so every connect outcome that calls this ends the spinner.
     * For each printer, exactly one of the connect or disconnect buttons is visible, depending on
     * whether its device reference is non-null.
     */
    private void setCurrentBluetoothName() {
        loadingLayout.setVisibility(View.GONE);
        if (PrinterUtil.bluetoothDeviceForRM != null) {
            rmBluetoothInfoStr.setText("蓝牙：" + PrinterUtil.bluetoothDeviceForRM.getName());
            connectRMPrinter.setVisibility(View.GONE);
            disConnectRMPrinter.setVisibility(View.VISIBLE);
        } else {
            rmBluetoothInfoStr.setText("蓝牙：未连接");
            connectRMPrinter.setVisibility(View.VISIBLE);
            disConnectRMPrinter.setVisibility(View.GONE);
        }
        if (PrinterUtil.bluetoothDeviceForZS != null) {
            zsBluetoothInfoStr.setText("蓝牙：" + PrinterUtil.bluetoothDeviceForZS.getName());
            connectZSPrinter.setVisibility(View.GONE);
            disConnectZSPrinter.setVisibility(View.VISIBLE);
        } else {
            zsBluetoothInfoStr.setText("蓝牙：未连接");
            connectZSPrinter.setVisibility(View.VISIBLE);
            disConnectZSPrinter.setVisibility(View.GONE);
        }
    }

    private void setCurrentPrintMode() {

        // Any value other than "QUEUE" is shown as real-time mode, so an unrecognised mode string
        // displays as real-time.
        if (PrinterUtil.ZS_PRINT_MODE_WAY.equals("QUEUE"))
            zsPrintModeStr.setText("模式：队列模式");
        else zsPrintModeStr.setText("模式：实时模式");

        if (PrinterUtil.RM_PRINT_MODE_WAY.equals("QUEUE"))
            rmPrintModeStr.setText("模式：队列模式");
        else rmPrintModeStr.setText("模式：实时模式");
    }

    /**
     * Counts pending jobs per printer by looking at each queued entry's printConfigMap "type".
     * Entries without a config are skipped, and any type other than "ZS" counts toward RM. For
     * example, a queue of one ZS job, one RM job and one job without a config shows 1 and 1.
     */
    private void getQueueSize() {

        int zsQueueSize = 0, rmQueueSize = 0;

        for (JSONObject dict : PrintQueueManager.queue) {

            if (dict.containsKey("printConfigMap")) {
                Map configDict = (Map) dict.get("printConfigMap");
                if (configDict.get("type").equals("ZS"))
                    zsQueueSize++;
                else rmQueueSize++;
            }
        }

        zsPrinterQueueSizeStr.setText("队列任务数：" + zsQueueSize);
        rmPrinterQueueSizeStr.setText("队列任务数：" + rmQueueSize);
    }

    private void initView() {
        zsPrinterQueueSizeStr = findViewById(R.id.zsPrinterQueueSizeStr);
        zsBluetoothInfoStr = findViewById(R.id.zsBluetoothInfoStr);
        rmBluetoothInfoStr = findViewById(R.id.rmBluetoothInfoStr);
        rmPrinterQueueSizeStr = findViewById(R.id.rmPrinterQueueSizeStr);

        // The connect buttons open the device chooser with autoConnect false. The actual
        // connection only happens in onActivityResult.
        connectZSPrinter = findViewById(R.id.connectZSPrinter);
        disConnectZSPrinter = findViewById(R.id.disConnectZSPrinter);
        connectRMPrinter = findViewById(R.id.connectRMPrinter);
        disConnectRMPrinter = findViewById(R.id.disConnectRMPrinter);
        printQueueControlBtn = findViewById(R.id.printQueueControlBtn);
        zsPrintModeStr = findViewById(R.id.zsPrintModeStr);
        rmPrintModeStr = findViewById(R.id.rmPrintModeStr);
        zsChangePrintMode = findViewById(R.id.zsChangePrintMode);
        rmChangePrintMode = findViewById(R.id.rmChangePrintMode);
        loadingLayout = findViewById(R.id.loadingLayout);
        back = findViewById(R.id.back);

        connectRMPrinter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBluetoothDeviceChooseDialog("RM", false);
            }
        });

        connectZSPrinter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBluetoothDeviceChooseDialog("ZS", false);
            }
        });

        disConnectZSPrinter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both disconnects close the link before dropping the shared references.
                if (PrintQueueManager.labelBluetoothPrintDriver != null) {
                    PrintQueueManager.labelBluetoothPrintDriver.stop();
                }
                PrintQueueManager.labelBluetoothPrintDriver = null;
                PrinterUtil.bluetoothDeviceForZS = null;
                setCurrentBluetoothName();
            }
        });

        disConnectRMPrinter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the RM device reference is cleared here. PrintQueueManager.blue is left to
                // the BleUnit callback, which nulls it on STATE_NONE or on error.
                if (PrintQueueManager.blue != null) {
                    PrintQueueManager.blue.getService().stop();
                }
                PrinterUtil.bluetoothDeviceForRM = null;
                setCurrentBluetoothName();
            }
        });

        printQueueControlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The counts are recomputed after stopping so the labels reflect whatever
                // PrintQueueManager.queue holds afterwards.
                PrintQueueManager.stopQueue();
                getQueueSize();
            }
        });

        zsChangePrintMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mode toggles between "QUEUE" and "CURRENT". A value that is neither becomes
                // "QUEUE" on the next press.
                if (PrinterUtil.ZS_PRINT_MODE_WAY.equals("QUEUE"))
                    PrinterUtil.ZS_PRINT_MODE_WAY = "CURRENT";
                else PrinterUtil.ZS_PRINT_MODE_WAY = "QUEUE";

                setCurrentPrintMode();
                // The new mode is saved under the same key name so it can be restored later. The
                // storage result is ignored, so the in-memory mode changes even if saving fails.
                WeexApplication.wxStorage.setItem("ZS_PRINT_MODE_WAY", PrinterUtil.ZS_PRINT_MODE_WAY, new IWXStorageAdapter.OnResultReceivedListener() {
                    @Override
                    public void onReceived(Map<String, Object> data) {
                    }
                });
            }
        });

        rmChangePrintMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (PrinterUtil.RM_PRINT_MODE_WAY.equals("QUEUE"))
                    PrinterUtil.RM_PRINT_MODE_WAY = "CURRENT";
                else PrinterUtil.RM_PRINT_MODE_WAY = "QUEUE";

                setCurrentPrintMode();
                WeexApplication.wxStorage.setItem("RM_PRINT_MODE_WAY", PrinterUtil.RM_PRINT_MODE_WAY, new IWXStorageAdapter.OnResultReceivedListener() {
                    @Override
                    public void onReceived(Map<String, Object> data) {
                    }
                });
            }
        });

        // Cast back from the stored context, which is this same activity.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Activity) context).finish();
            }
        });

        TextView printTips = findViewById(R.id.printTips);
        // Explains the two modes. Real-time drops the Bluetooth link after each print so other
        // devices can connect, while queue mode keeps the link open and lets the user leave once a
        // job is queued.
        printTips.setText(Html.fromHtml("实时模式：需要等待打印完成后才能退出打印界面，同时<font color='#FF0000'>自动断开蓝牙设备(其他设备可以继续连接打印)</font>。<br><br>队列模式：连接后持续<font color='#FF0000'>保持蓝牙连接状态(其他设备不可连接/打印)</font>，点击加入队列之后即可退出，不用等待。"));

    }

    /**
     * Called after the chooser returns OK. It expects deviceChooseType and
     * PrinterUtil.lastCheckDevice to be set already. The overlay shown here stays up until a
     * success or failure path calls setCurrentBluetoothName.
     */
    public  void connectDevice() {
        loadingLayout.setVisibility(View.VISIBLE);

        // Any type other than "ZS", including "RM", takes the BLE branch.
        if (deviceChooseType.equals("ZS")) {
            LabelBluetoothPrintDriver driver = LabelBluetoothPrintDriver.getInstance();
            driver.start();
            driver.connect(PrinterUtil.lastCheckDevice);
            driver.setHandler(new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // Status messages carry a "flag" and a "state" in their data bundle. A connect
                    // failure is signalled by the flag, and success by the state.
                    System.out.println("三联打印机 状态回调 >> " + msg.getData().getInt("flag") + " - " + msg.getData().getInt("state"));
                    if (msg.getData().getInt("flag") == LabelBluetoothPrintDriver.FLAG_CONNECT_FAILED) {

                        // On failure the shared driver and ZS device are cleared, so the queue
                        // will not use a half-open driver and the ZS connect button comes back.
                        PrintQueueManager.labelBluetoothPrintDriver = null;
                        PrinterUtil.bluetoothDeviceForZS = null;
                        setCurrentBluetoothName();
                        ToastCompat.s("打印机连接失败：检查是否被其他设备占用!如依旧不行，尝试重启打印机和APP试试！");
                        return false;
                    }

                    int state = msg.getData().getInt("state");
                    if (state == LabelBluetoothPrintDriver.STATE_CONNECTED_MESSAGE) {
                        // The driver becomes the shared ZS printer for the queue only at this
                        // point. Until then PrintQueueManager keeps whatever it held before.
                        PrintQueueManager.labelBluetoothPrintDriver = driver;
                        PrintQueueManager.currentState = 1;
                        PrinterUtil.bluetoothDeviceForZS = PrinterUtil.lastCheckDevice;
                        setCurrentBluetoothName();

                        if (autoFinish)
                            ((Activity)context).finish();
                        return false;
                    }
                    return false;
                }
            }));
        } else {

            // The application context is used instead of this activity. Results arrive in
            // blueCallback, which does the publishing or clearing for RM.
            blue = new BleUnit(WeexApplication.context, blueCallback);
            blue.connect(PrinterUtil.lastCheckDevice.getAddress());

        }
    }

    /**
     * Handles RM link events. Every error clears the shared BLE handle and RM device, refreshes
     * the UI and shows a message for the error code.
     */
    PrinterCallback blueCallback = new PrinterCallback() {
        @Override
        public void onError(int error) {
            String errorText = "";
            switch (error) {
                case BleUnit.ERROR_NULL:
                    errorText = "空指针异常";
                    break;
                case BleUnit.ERROR_NOT_AVAILABLE:
                    errorText = "蓝牙在该设备中不可用";
                    break;
                case BleUnit.ERROR_CONNECT_FAILED:
                    errorText = "连接失败！请确认打印机已开机,且没有被其他设备占用!或尝试重启打印机和APP后重试！";
                    break;
                case BleUnit.ERROR_DISCONNECTED:
                    errorText = "蓝牙设备断开连接";
                    break;
                case BleUnit.ERROR_CONTEXT:
                    errorText = "上下文错误";
                    break;
                case BleUnit.ERROR_NO_PERMISSION:
                    errorText = "蓝牙没有权限";
                    break;
                case BleUnit.ERROR_NOT_CONNECTED:
                    errorText = "设备未连接 | 1009";
                    break;
                case BleUnit.ERROR_WRITE_FAILED:
                    errorText = "设备未连接 | 1010";
                    break;
                // Codes not listed above fall back to a generic connection-failed message.
                default:
                    errorText = "连接失败";
                    break;
            }
            PrintQueueManager.blue = null;
            PrinterUtil.bluetoothDeviceForRM = null;
            setCurrentBluetoothName();
            ToastCompat.s(errorText);
        }

        @Override
        public void onState(int state) {

            // Only STATE_NONE and STATE_CONNECTED change anything. Other states are ignored and
            // leave the overlay up.
            switch (state) {
                // disconnected
                case BleUnit.STATE_NONE:
                    PrintQueueManager.blue = null;
                    PrinterUtil.bluetoothDeviceForRM = null;
                    setCurrentBluetoothName();
                    break;
                // connected
                case BleUnit.STATE_CONNECTED:
                    // Publishes the static BleUnit of this attempt, so a later connect on another
                    // instance replaces it.
                    PrintQueueManager.blue = blue;
                    PrintQueueManager.currentState = 1;
                    PrinterUtil.bluetoothDeviceForRM = PrinterUtil.lastCheckDevice;
                    setCurrentBluetoothName();
                    ToastCompat.s("连接成功");
                    if (autoFinish) {
                        ((Activity) context).finish();
                    }
                    break;
            }

        }

        // Events are only logged. Print progress is not handled on this screen.
        @Override
        public void onEvent(PrinterEvent event) {
            System.out.println(" --- event:" + event.event);
            System.out.println(" --- obj:" + event.object);
        }
    };


    /**
     * Opens the chooser with autoConnect true unless the requested type already has a device. For
     * example, type "RM" with an RM device connected does nothing, while type "ZS" with no ZS
     * device opens the chooser. Any other type, including a missing one that String.valueOf turns
     * into "null", also opens it.
     */
    private void checkAutoConnect() {

        String deviceType = String.valueOf(printConfigMap.get("type"));
        boolean needConnect = false;
        if (!(deviceType.equals("RM") && PrinterUtil.bluetoothDeviceForRM != null) && !(deviceType.equals("ZS") && PrinterUtil.bluetoothDeviceForZS != null))
            needConnect = true;

        if (needConnect)
            showBluetoothDeviceChooseDialog(deviceType, needConnect);
    }

    /**
     * Shows a toast when permission is missing, so callers can just return.
     */
    private Boolean checkPermissions(){
        Boolean isOk = new AllowPermissions().checkPermissions(this,permissions);
        if(!isOk){
            ToastCompat.makeText(this, "很遗憾你把蓝牙可被检测权限禁用。请开启蓝牙可被检测权限，并重新进入", ToastCompat.LENGTH_SHORT).show();
        }
        return isOk;
    }

    private void showBluetoothDeviceChooseDialog(String deviceChooseType,boolean autoConnect) {

        // On Android 12 and above, the chooser is never opened until the Bluetooth permissions
        // pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean gotPermission = this.checkPermissions();
            if(!gotPermission) return;
        }

        // Stored statically before launching so that connectDevice knows which branch to take once
        // the result comes back.
        PrintDeviceManager.deviceChooseType = deviceChooseType;

        Intent deviceListIntent = new Intent(PrintDeviceManager.this, BluetoothDeviceList.class);
        deviceListIntent.putExtra("autoConnect", autoConnect);
        if (printConfigMap != null)
            deviceListIntent.putExtra("printConfigMap", JSON.toJSONString(printConfigMap));

        // Passes the address of the printer already linked for this type, if there is one, to the
        // device list.
        if (deviceChooseType.equals("RM") && PrinterUtil.bluetoothDeviceForRM != null)
            deviceListIntent.putExtra("currBluetoothDeviceAddress", PrinterUtil.bluetoothDeviceForRM.getAddress());
        else if (deviceChooseType.equals("ZS") && PrinterUtil.bluetoothDeviceForZS != null)
            deviceListIntent.putExtra("currBluetoothDeviceAddress", PrinterUtil.bluetoothDeviceForZS.getAddress());

        startActivityForResult(deviceListIntent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        //可以根据多个请求代码来作相应的操作
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so any OK result that carries data starts a connection with
        // the stored type and device.
        if(resultCode == Activity.RESULT_OK && data != null)
        {
            connectDevice();
        }
    }

    @Override
    protected void onDestroy() {
        // Nothing is disconnected here. Connections held in PrintQueueManager and PrinterUtil
        // outlive this activity.
        super.onDestroy();
    }

}

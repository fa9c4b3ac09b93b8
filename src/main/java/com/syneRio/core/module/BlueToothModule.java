/*
 * Weex module that lets script code pick a Bluetooth device, track its connection, print labels on
 * it and receive numeric readings from it. openBluetoothManager stores the device type and
 * callback id, checks runtime permissions on Android 12 and later, then opens the
 * BluetoothDeviceList chooser with request code 1. onActivityResult wraps the chosen device and a
 * BleUnit wired to blueToothCallBack, then registers both with BlueToothManager. The callback's
 * onState drives setState, which shows or hides a status dialog and, once connected, reports the
 * device name back. Device data reaches script only after blueListen has saved a callback id in
 * ENV storage.
 */
package com.syneRio.core.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syneRio.core.AllowPermissions;
import com.syneRio.core.ENV;
import com.syneRio.core.base.ToastCompat;
import com.syneRio.core.blueTooth.BlueToothManager;
import com.syneRio.core.blueTooth.SimpleBlueTooth;
import com.syneRio.core.printer.BluetoothDeviceList;
import com.syneRio.core.printer.holinBle.BleUnit;
import com.syneRio.core.printer.holinBle.PrinterCallback;
import com.syneRio.core.printer.holinBle.PrinterEvent;
import com.gprinter.command.EscCommand;
import com.gprinter.command.LabelCommand;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.WXBridgeManager;
import com.taobao.weex.common.WXModule;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class BlueToothModule extends WXModule {

    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;
    /**
     * Last state passed to setState; the three STATE_ constants match the codes that
     * blueToothCallBack.onState receives.
     */
    private int mState;
    /**
     * Allowed character set for dataFilter: digits, minus sign and decimal point.
     */
    public static String safeNum = "-1234567890.";

    protected String[] permissions = {
            "android.permission.BLUETOOTH_CONNECT",
            "android.permission.BLUETOOTH_ADVERTISE",
            "android.permission.BLUETOOTH_SCAN",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"
    };

    /**
     * Returns the combined result of AllowPermissions over every entry in permissions, and shows a
     * toast when it is false so the caller can simply skip its work.
     */
    private Boolean checkPermissions() {
        Boolean flag = new AllowPermissions().checkPermissions(
                (Activity) this.mWXSDKInstance.getContext(), this.permissions);
        if (!flag) {
            ToastCompat.makeText(this.mWXSDKInstance.getContext(),
                    "很遗憾你把蓝牙可被检测权限禁用。请开启蓝牙可被检测权限，并重新进入",
                    ToastCompat.LENGTH_SHORT).show();
        }
        return flag;
    }

    @JSMethod
    public void getCurrentBluetooth(String blueType, String callBackId) {
        SimpleBlueTooth bt = BlueToothManager.getDeviceByType(blueType);
        String bluetoothName = null;
        if (bt != null) {
            bluetoothName = bt.getName();
        }
        System.out.println("curr :" + blueType + " - " + bluetoothName);
        Map<String, Object> result = new HashMap<>();
        result.put("bluetoothName", bluetoothName);
        WXBridgeManager.getInstance().callback(
                mWXSDKInstance.getInstanceId(), callBackId, result);
    }

    String blueToothType = "";
    String blueToothManagerCallBackId = "";

    @JSMethod
    public void openBluetoothManager(String blueToothType, HashMap map, String blueToothManagerCallBackId) {
        this.blueToothType = blueToothType;
        this.blueToothManagerCallBackId = blueToothManagerCallBackId;
        System.out.println(map.keySet().size());
        // An empty map becomes null so the chooser gets no printConfigMap extra at all.
        if (map.keySet().size() == 0) {
            map = null;
        }
        // From Android 12 (S) the Bluetooth runtime permissions are checked; if any is denied,
        // only the toast appears and no chooser opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Boolean flag = this.checkPermissions();
            if (flag) {
                this.showBluetoothDeviceChooseDialog(blueToothType, map);
            }
        } else {
            this.showBluetoothDeviceChooseDialog(blueToothType, map);
        }
    }

    @JSMethod
    public void disconnectBluetooth(String blueType) {
        BlueToothManager.close(blueType);
    }

    @JSMethod
    public void blueListen(String callBackId) {
        ENV.putStorage("bluetooth", "callBackId", callBackId);
        ENV.putStorage("bluetooth", "instanceId", mWXSDKInstance.getInstanceId());
    }

    /**
     * The current device address is passed along only when one is registered for this type,
     * letting the chooser know which device is already connected.
     */
    private void showBluetoothDeviceChooseDialog(String blueType, Map map) {
        Intent serverIntent = new Intent(mWXSDKInstance.getContext(), BluetoothDeviceList.class);
        if (map != null) {
            serverIntent.putExtra("printConfigMap", JSON.toJSONString(map));
        }
        serverIntent.putExtra("blueType", blueType);
        if (BlueToothManager.getDeviceByType(blueType) != null) {
            serverIntent.putExtra("currBluetoothDeviceAddress", BlueToothManager.getDeviceByType(blueType).getAddress());
        }
        ((Activity) mWXSDKInstance.getContext()).startActivityForResult(serverIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser, one that returns no intent or no device,
        // or another module's result (the engine hands every result to every module) leaves the
        // current connection untouched.
        if (resultCode != Activity.RESULT_OK || data == null || requestCode != 1 || data.getStringExtra("deviceAddress") == null) {
            return;
        }
        //蓝牙地址
        String deviceAddress = data.getStringExtra("deviceAddress");
        //蓝牙名称
        String deviceName = data.getStringExtra("deviceName");
        String blueType = data.getStringExtra("blueType");
        System.out.println(deviceAddress + " - " + deviceName + " - " + blueType);
        SimpleBlueTooth sb = new SimpleBlueTooth(deviceAddress, deviceName);
        BleUnit bleUtil = new BleUnit(mWXSDKInstance.getContext(), blueToothCallBack);
        String currentBluetoothDeviceAddress = null;
        if (BlueToothManager.getDeviceByType(blueType) != null) {
            currentBluetoothDeviceAddress = BlueToothManager.getDeviceByType(blueType).getAddress();
        }
        System.out.println(currentBluetoothDeviceAddress);
        // Picking the device that is already connected does nothing, so the existing link is kept.
        if (currentBluetoothDeviceAddress != null && deviceAddress.equals(currentBluetoothDeviceAddress)) {
            return;
        }
        //断开之前蓝牙连接
        if (currentBluetoothDeviceAddress != null && !deviceAddress.equals(currentBluetoothDeviceAddress)) {
            // The old service is looked up under the blueToothType field saved by
            // openBluetoothManager, not under the blueType returned by the chooser.
            BleUnit blu = BlueToothManager.getDeviceServiceByType(blueToothType);
            if (blu != null) {
                blu.getService().stop();
            }

            try {
                ToastCompat.s("正在断开之前已连接的蓝牙");
                // Pauses 200 ms on this thread after stopping the old service and before
                // connecting the new device. If the sleep is interrupted, connectDevice is skipped
                // and no new connection starts.
                Thread.sleep(200);
                connectDevice(sb, bleUtil);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            connectDevice(sb, bleUtil);
        }
    }

    private void connectDevice(SimpleBlueTooth sb, BleUnit bleUtil) {
        // The connecting state is set first so the status dialog is up before BlueToothManager
        // starts the connection through addByType.
        setState(STATE_CONNECTING);
        BlueToothManager.addByType(blueToothType, sb, bleUtil);
    }

    //连接状态提示框
    AlertDialog stateDialog = null;

    /**
     * STATE_NONE dismisses the dialog, unregisters the device for the stored type and shows a
     * toast. STATE_CONNECTING reuses a dialog that is already showing. STATE_CONNECTED dismisses
     * it and reports the device name through the saved callback id. Any other value is stored but
     * changes nothing else.
     */
    public void setState(int state) {
        mState = state;
        if (mState == STATE_NONE) {
            if (stateDialog != null && stateDialog.isShowing()) {
                stateDialog.dismiss();
            }
            if (BlueToothManager.getDeviceByType(blueToothType) != null) {
                BlueToothManager.removeByType(blueToothType);
            }
            ToastCompat.s("蓝牙未连接！可尝试重启APP及蓝牙设备之后再重试！");
        } else if (mState == STATE_CONNECTING) {
            if (stateDialog == null || !stateDialog.isShowing()) {
                stateDialog = new AlertDialog
                        .Builder(mWXSDKInstance.getContext())
                        .setTitle("蓝牙连接状态提示")
                        .setMessage("正在连接")
                        .create();
            }
            stateDialog.show();
        } else if (mState == STATE_CONNECTED) {
            if (stateDialog != null && stateDialog.isShowing()) {
                stateDialog.dismiss();
            }
            ToastCompat.s("蓝牙已连接");
            getCurrentBluetooth(blueToothType, blueToothManagerCallBackId);
        }
    }

    /**
     * Receives state, error and data events from the BleUnit created in onActivityResult. State
     * codes that are not one of the three constants are ignored.
     */
    PrinterCallback blueToothCallBack = new PrinterCallback() {
        @Override
        public void onState(int state) {
            switch (state) {
                case STATE_NONE:
                    setState(STATE_NONE);
                    break;
                case STATE_CONNECTING:
                    setState(STATE_CONNECTING);
                    break;
                //连接成功
                case STATE_CONNECTED:
                    setState(STATE_CONNECTED);
                    break;
            }
        }

        @Override
        public void onError(int error) {
            // Turns each BleUnit error code into a toast message; an unknown code falls back to a
            // generic connection failure text.
            String errMsg = "";
            switch (error) {
                case BleUnit.ERROR_NOT_AVAILABLE:
                    errMsg = "蓝牙在该设备中不可用";
                    break;
                case BleUnit.ERROR_CONNECT_FAILED:
                    errMsg = "连接失败！请确认打印机已开机,且没有被其他设备占用!或尝试重启打印机和APP后重试！";
                    break;
                case BleUnit.ERROR_DISCONNECTED:
                    errMsg = "蓝牙设备断开连接";
                    break;
                case BleUnit.ERROR_CONTEXT:
                    errMsg = "上下文错误";
                    break;
                case BleUnit.ERROR_NO_PERMISSION:
                    errMsg = "蓝牙没有权限";
                    break;
                case BleUnit.ERROR_NOT_CONNECTED:
                    errMsg = "设备未连接 | 1009";
                    break;
                case BleUnit.ERROR_WRITE_FAILED:
                    errMsg = "设备未连接 | 1010";
                    break;
                case BleUnit.ERROR_NULL:
                    errMsg = "空指针异常";
                    break;
                default:
                    errMsg = "连接失败";
                    break;
            }
            ToastCompat.s(errMsg);
        }

        @Override
        public void onEvent(PrinterEvent event) {
            System.out.println(" --- event:" + event.event);
            try {
                System.out.println(" --- obj:" + dataFilter(new String((byte[]) event.object)));
                // The raw bytes are decoded with the platform charset and stripped to digits, '-'
                // and '.'. For example "W: 12.5kg" becomes "12.5", while a reading with no decimal
                // point is dropped.
                String data = dataFilter(new String((byte[]) event.object));
                if (data.indexOf(".") > -1) {
                    Map map = new HashMap();
                    map.put("data", data);
                    String callBackId = String.valueOf(ENV.getStorage("bluetooth", "callBackId"));
                    String instanceId = String.valueOf(ENV.getStorage("bluetooth", "instanceId"));
                    // The final true keeps the script callback alive so that each later reading
                    // can reuse it.
                    WXBridgeManager.getInstance().callback(instanceId, callBackId, map, true);
                }

            } catch (Exception e) {
                // Failures in this handler, such as a payload that is not a byte array, are
                // reported to Bugly and otherwise ignored.
                CrashReport.postCatchedException(e);
            }
        }
    };

    @JSMethod
    public void print(String blueType, String data) {
        try {
            BleUnit bleUtil = BlueToothManager.getDeviceServiceByType(blueType);
            if (bleUtil != null) {
                sendCpcl(bleUtil, data);
            } else {
                ToastCompat.s("请先连接标签打印机");
            }
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
            ToastCompat.s("打印异常");
        }
    }


    /**
     * Builds one TSPL label from a JSON array of objects with content and font_size fields, then
     * sends it. Text lines stack from y=15 at x=5 and advance by glyph height. A size 24 line adds
     * 90, 16 adds 55 and anything else adds 25, so sizes 24, 16 and 8 print at y=15, 105 and 160.
     * A parse or cast failure shows one toast and sends nothing.
     */
    private void sendCpcl(BleUnit bleUtil, String dataTemp) {
        try {
            JSONArray dataArr = JSONArray.parseArray(dataTemp);
            LabelCommand tsc = new LabelCommand();
            tsc.addSize(50, 40); // 设置标签尺寸，按照实际尺寸设置
            tsc.addGap(2); // 设置标签间隙，按照实际尺寸设置，如果为无间隙纸则设置为0
            tsc.addDirection(LabelCommand.DIRECTION.FORWARD, LabelCommand.MIRROR.NORMAL);// 设置打印方向
            tsc.addQueryPrinterStatus(LabelCommand.RESPONSE_MODE.ON);// 设置查询打印机状态
            tsc.addReference(0, 0);// 设置原点坐标
            tsc.addTear(EscCommand.ENABLE.ON); // 撕纸模式开启
            tsc.addCls();
            int x = 5;
            int y = 15;
            int start_x = 300;
            int start_y = 150;
            int cellwidth = 4;
            for (int i = 0; i < dataArr.size(); i++) {
                JSONObject dataObj = dataArr.getJSONObject(i);
                String content = dataObj.getString("content");
                // Entries with missing or blank content are skipped without moving y.
                if (content == null || content.trim().length() <= 0) {
                    continue;
                }
                content = trimEnd(content);
                // A BR- prefix draws a QR code at (300,150) with cell width 4 unless abscissa,
                // ordinate or cellwidth override them. Overrides carry over to later BR- entries
                // because the variables are not reset. A QR code does not advance y.
                if (content.startsWith("BR-")) {
                    if (dataObj.containsKey("paperidth") && dataObj.containsKey("paperidth")) {
                        // Position fields are cast straight to int, so a non-integer JSON value
                        // throws and ends up in the outer catch.
                        start_x = (int) dataObj.get("paperidth");
                    }
                    tsc.addSize(60, 40);
                    String qrtext = content.substring(3);
                    if (dataObj.containsKey("abscissa")) {
                        start_x = (int) dataObj.get("abscissa");
                    }
                    if (dataObj.containsKey("cellwidth")) {
                        cellwidth = (int) dataObj.get("cellwidth");
                    }
                    if (dataObj.containsKey("ordinate")) {
                        start_y = (int) dataObj.get("ordinate");
                    }
                    //LEVEL_L:7%  LEVEL_M:15%  LEVEL_Q:25%  LEVEL_H:30%
                    tsc.addQRCode(start_x, start_y, LabelCommand.EEC.LEVEL_L, cellwidth, LabelCommand.ROTATION.ROTATION_0, qrtext);
                    continue;
                }
                // A QR- prefix, despite its name, adds a 50-dot-high Code128 linear barcode
                // without readable text and moves y down 55.
                if (content.startsWith("QR-")) {
                    content = content.substring(3);
                    tsc.add1DBarcode(x, y, LabelCommand.BARCODETYPE.CODE128, 50, LabelCommand.READABEL.DISABLE, LabelCommand.ROTATION.ROTATION_0, content);
                    y += 55;
                    continue;
                }
                // x, y, font, rotation, xscal, yscal, text
                if (dataObj.getIntValue("font_size") == 24) {
                    tsc.addText(x, y, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE, LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_3, LabelCommand.FONTMUL.MUL_3, content);
                    y += 90;
                } else if (dataObj.getIntValue("font_size") == 16) {
                    tsc.addText(x, y, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE, LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_2, LabelCommand.FONTMUL.MUL_2, content);
                    y += 55;
                } else {
                    tsc.addText(x, y, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE, LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1, content);
                    y += 25;
                }
            }

            // Print, beep and cash-drawer commands go after all content so they apply to the
            // finished label.
            tsc.addPrint(1, 1);
            // 打印标签后 蜂鸣器响
            tsc.addSound(2, 100);
            tsc.addCashdrwer(LabelCommand.FOOT.F5, 255, 255);
            Vector<Byte> datas = tsc.getCommand();
            sendDataBytes(bleUtil, datas);
        } catch (Exception e) {
            ToastCompat.s("打印模版数据异常");
        }

    }

    // 删除尾部空格
    public static String trimEnd(String text) {
        String temp = text.trim();
        return text.substring(0, text.indexOf(temp) + temp.length());
    }

    /**
     * Unboxes the command Vector into a plain byte array of the same length, which
     * BleUnit.sendData takes.
     */
    public void sendDataBytes(BleUnit bleUtil, Vector<Byte> datas) {
        byte[] bt = new byte[datas.size()];
        for (int i = 0; i < datas.size(); i++) {
            bt[i] = datas.get(i).byteValue();
        }
        bleUtil.sendData(bt);
    }

    /**
     * Keeps, in order, only the characters found in safeNum; an input with none of them gives an
     * empty string.
     */
    private String dataFilter(String data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length(); i++) {
            if (safeNum.indexOf(data.substring(i, i + 1)) > -1) {
                sb.append(data.substring(i, i + 1));
            }
        }
        return sb.toString();
    }

    @Override
    public void onActivityDestroy() {
        // Only delegates to WXModule; connections stay registered in BlueToothManager.
        super.onActivityDestroy();
    }

}

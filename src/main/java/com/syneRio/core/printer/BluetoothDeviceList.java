/*
 * Shows a dialog list of Bluetooth devices filtered by name, pairs a device when the user taps it,
 * and returns the chosen device to the launching Activity. onCreate reads the filter and
 * auto-connect options from the launching Intent and registers a receiver. It then calls
 * initBluetooth, which either asks the user to turn Bluetooth on or goes straight to
 * getDeviceList. getDeviceList lists matching paired devices, may pick one automatically, and
 * starts discovery when none match; the receiver appends discovered devices to the same
 * foundDeviceList the adapter shows. Each path that selects a device ends in autoConnect, which
 * stores it in static state, sets RESULT_OK and finishes.
 */
package com.syneRio.core.printer;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syneRio.core.AllowPermissions;
import com.syneRio.core.R;
import com.syneRio.core.base.ToastCompat;
import com.syneRio.core.printer.adapter.BluetoothDeviceAdapter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This Activity appears as a dialog. It lists any paired devices and
 * devices detected in the area after discovery. When a device is chosen
 * by the user, the MAC address of the device is sent back to the parent
 * Activity in the result Intent.
 * 该Activity投影为一个dialog,展现任何绑定过的设备或者就近的设备
 * 一旦用户选择了设备，则设备的MAC地址被发回给父Activity
 */
public class BluetoothDeviceList extends Activity {
    //调试标签
    private static final String TAG = "BlueToothTestActivity";
    //系统启用蓝牙回调参数
    public static final int REQUEST_ENABLE_BT = 2;
    //选择后连接设备回调参数
    public static final int REQUEST_CONNECT_DEVICE = 3;
    private ListView lvDevice = null;//设备列表控件
    private TextView btDeviceScan = null;//重新扫描按钮控件
    private BluetoothAdapter mBluetoothAdapter;
    //设备列表适配器
    private BluetoothDeviceAdapter mDevicesArrayAdapter;

    /**
     * Address passed in by the caller; it is handed to the list adapter in getDeviceList.
     */
    String currBluetoothDeviceAddress;
    ProgressBar dialogScanProcess;
    /**
     * When true, getDeviceList selects a device without a tap if exactly one paired device
     * matches, or if a matching one has the name in lastBlueName.
     */
    boolean autoConnectModel = false;
    boolean connectStatus = false;
    /**
     * Parsed from the "printConfigMap" extra; stays null if that extra is absent, and then
     * autoConnect skips the PrintData entry.
     */
    Map printConfig = null;

    /**
     * Match mode for device names: "ONE" needs an exact trimmed name, "ARRAY" tests whether the
     * name occurs inside filterBlueName, "LIKE" tests whether the name contains filterBlueName;
     * onCreate sets the mode.
     */
    String filterBlueType = "ARRAY";//ONE ,LIKE
    String filterBlueName = "";
    /**
     * Name from the config's "last" key; among several matching paired devices, the one with
     * exactly this name is auto-selected.
     */
    String lastBlueName = "";
    /**
     * Copied from the "blueType" extra and returned unchanged in the result Intent.
     */
    String blueType = "";

    //当前请求的权限
    protected String[] permissions = new String[]{
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    private static final int PERMISSION_REQUEST_CODE = 90;

    private boolean permissionCheck = true;
    /**
     * Result and toast depend on AllowPermissions; getDeviceList calls this only on Android 12 and
     * later, and returns without listing when it yields false.
     */
    private Boolean checkPermissions() {
        Boolean checkResult = new AllowPermissions().checkPermissions(BluetoothDeviceList.this, permissions);
        if (!checkResult) {
            ToastCompat.makeText(BluetoothDeviceList.this, "很遗憾你把蓝牙可被检测权限禁用。请开启蓝牙可被检测权限，并重新进入", ToastCompat.LENGTH_SHORT).show();
        }
        return checkResult;
    }

    /**
     * An empty grantResults array has no denied entry, so it counts as granted.
     */
    private boolean verifyPermissions(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        System.out.println("111 requestCode " + requestCode);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (!verifyPermissions(grantResults)) {
                permissionCheck = true;
                ToastCompat.makeText(BluetoothDeviceList.this, "很遗憾你把蓝牙可被检测权限禁用了,请开启蓝牙可被检测权限，并重新进入", ToastCompat.LENGTH_SHORT).show();
            } else {
                permissionCheck = false;
                ToastCompat.makeText(BluetoothDeviceList.this, "蓝牙可被检测权限开启成功，请稍等", ToastCompat.LENGTH_SHORT).show();
                getDeviceList();
            }
        }
    }

    /**
     * Shared by the adapter, getDeviceList and the discovery receiver; the adapter is built on
     * this list, so later additions show up after notifyDataSetChanged.
     */
    List<BluetoothDevice> foundDeviceList=new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup the window
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bluetooth_list);
        // Initialize the button to perform device discovery
        lvDevice = findViewById(R.id.lvDevice);//已配对和重新扫描设备列表
        btDeviceScan = findViewById(R.id.btBluetoothScan);//重新扫描按钮
        dialogScanProcess = findViewById(R.id.pb_dialog_choose_bluetooth_device_progress_bar);
        btDeviceScan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without Bluetooth (the toast of initBluetooth) there is nothing to scan.
                if (mBluetoothAdapter == null) {
                    return;
                }
                // Disabled until the ACTION_DISCOVERY_FINISHED broadcast re-enables it, so a scan
                // cannot be restarted while one is running.
                btDeviceScan.setEnabled(false);
                dialogScanProcess.setVisibility(View.VISIBLE);
                discoveryDevice();
            }
        });

        blueType=getIntent().getStringExtra("blueType");
        String printConfigMap=getIntent().getStringExtra("printConfigMap");
        if(printConfigMap!=null){
            // Reads the "printers" and "last" keys as Strings; if either is missing,
            // filterBlueName or lastBlueName becomes null.
            printConfig = (Map) JSONObject.parse(printConfigMap);
            //利用*兼容多蓝牙---begin
            filterBlueName = (String) printConfig.get("printers");
            lastBlueName=(String) printConfig.get("last");
        }
        System.out.println("---------------------");
        System.out.println(JSONObject.toJSONString(printConfig));
        // Because of this assignment the mode is always LIKE with an empty name: "*" trims to
        // length 1, filterBlueName becomes "", and contains("") is true for every named device.
        filterBlueName="*";//该行代码禁用按名称过滤,列出所有蓝牙设备
        // For example "FP-560,BTD" gives ARRAY, "BT*" gives LIKE with "BT", and "FP-560" gives
        // ONE.
        if (filterBlueName.contains(",")) {
            filterBlueType = "ARRAY";
        } else if (filterBlueName.contains("*")) {
            //处理含蓝牙匹配成分的蓝牙名称
            if (filterBlueName.trim().length() == 1) {
                filterBlueType = "LIKE";
                filterBlueName = "";
            } else {
                filterBlueType = "LIKE";
                // Keeps only the text before the first "*", so "BT*01" matches any name containing
                // "BT".
                filterBlueName = filterBlueName.split("\\*")[0];
            }
        } else {
            filterBlueType = "ONE";
        }
        //利用*兼容多蓝牙---end

        autoConnectModel = getIntent().getBooleanExtra("autoConnect", false);//是否自动连接蓝牙
        connectStatus = getIntent().getBooleanExtra("connectStatus", false);//是否启用蓝牙连接状况
        System.out.println("autoConnect " + autoConnectModel);
        currBluetoothDeviceAddress = getIntent().getStringExtra("currBluetoothDeviceAddress");//当前蓝牙地址

        // 注册广播
        /**
         * 添加BluetoothDevice.ACTION_FOUND过滤器以及
         * BluetoothAdapter.ACTION_DISCOVERY_FINISHED
         * 监听蓝牙发现到新设备和扫描结束
         */
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);// 通过监听程序发现新设备
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);//绑定状态
        intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);//蓝牙搜索结束
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);//蓝牙开关状态改变

        // Registered before initBluetooth so that discovery and bond broadcasts triggered from the
        // list are not missed; onDestroy unregisters it.
        registerReceiver(mFindBlueToothReceiver, intentFilter);
        initBluetooth();
    }


    private void initBluetooth() {
        // Get the local Bluetooth adapter
        // 通过BluetoothAdapter的getDefaultAdapter()方法获得本地的蓝牙适配器。
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            ToastCompat.makeText(this, "Bluetooth is not supported by the device", ToastCompat.LENGTH_SHORT).show();
        } else {
            //判断是否开启了蓝牙（用户是不是允许），如果没有则弹出一个对话框，提示允许打开蓝牙服务。
            if (!mBluetoothAdapter.isEnabled()) {
                //表示没有打开,
                //弹出对话框提示是否开启蓝牙
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The answer arrives in onActivityResult with REQUEST_ENABLE_BT.
                startActivityForResult(intent, REQUEST_ENABLE_BT);
            } else {
                getDeviceList();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //回调传参
        //int requestCode 请求码,
        //int resultCode 相应码
        //Intent data 根据resultCode被 携带参数
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                switch (resultCode) {
                    case RESULT_OK://表示已经打开了蓝牙
                        // Bluetooth is now on, so the list can be built; on cancel only a toast is
                        // shown and the list stays empty.
                        getDeviceList();
                        break;
                    case RESULT_CANCELED: //表示点击取消了
                    default:
                        ToastCompat.makeText(this, "蓝牙未开启", ToastCompat.LENGTH_SHORT).show();
                        break;
                }
                break;
            default:
                break;

        }
    }

    /**
     * When the Activity is destroyed, stop discovery and unregister the receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is null on devices without Bluetooth, since initBluetooth stores whatever
        // getDefaultAdapter returns.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
        if (mFindBlueToothReceiver != null) {
            this.unregisterReceiver(mFindBlueToothReceiver);
        }
    }

    /**
     * 开启设备搜索
     */
    //查找设备按钮中的点击事件
    private void discoveryDevice() {
        setProgressBarIndeterminateVisibility(true);
        setTitle("");
        //判断是否在搜索,如果在搜索，就取消搜索
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        //开始搜索
        mBluetoothAdapter.startDiscovery();
    }

    protected void getDeviceList() {
        // android12动态权限处理
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && checkPermissions() == false) {
            return;
        }
        // 初始化设备列表适配器
        mDevicesArrayAdapter = new BluetoothDeviceAdapter(BluetoothDeviceList.this, foundDeviceList,currBluetoothDeviceAddress);

        //设置列表控件的适配器
        lvDevice.setAdapter(mDevicesArrayAdapter);
        lvDevice.setOnItemClickListener(mDeviceClickListener);
        // Get a set of currently paired devices
        //得到已配对的设备集合
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        List<BluetoothDevice> adapterBluetoothDeviceList = new ArrayList(pairedDevices);
        List<BluetoothDevice> effectiveBluetoothDeviceList = new ArrayList();
        //遍历已配对的蓝牙设备列表
        for (int i = 0; i < adapterBluetoothDeviceList.size(); i++) {
            // Paired devices with no name are skipped because every filter mode compares names.
            if (adapterBluetoothDeviceList.get(i).getName() != null) {
                boolean checkFlag = false;
                if (filterBlueType.equals("ONE")) {
                    if (adapterBluetoothDeviceList.get(i).getName().trim().equals(filterBlueName)) {
                        checkFlag = true;//找到了指定的用于小票打印的蓝牙
                    }
                } else if (filterBlueType.equals("ARRAY")) {
                    // This is a substring test on the whole filter string, so with "FP-560,BTD" a
                    // device named "560" also matches.
                    if (filterBlueName.contains(adapterBluetoothDeviceList.get(i).getName().trim())) {
                        checkFlag = true;//找到了指定的用于小票打印的蓝牙
                    }
                } else if (filterBlueType.equals("LIKE")) {
                    if (adapterBluetoothDeviceList.get(i).getName().trim().contains(filterBlueName)) {
                        checkFlag = true;//找到了指定的用于小票打印的蓝牙
                    }
                }
                if (checkFlag) {
                    effectiveBluetoothDeviceList.add(adapterBluetoothDeviceList.get(i));
                }
            }
        }
        // With exactly one match it is selected at once in auto-connect mode; with several, only a
        // device whose name equals lastBlueName is selected.
        if (effectiveBluetoothDeviceList.size() == 1) {
            if (autoConnectModel) {
                ToastCompat.s("根据配置的蓝牙型号尝试自动连接!");
                autoConnect(effectiveBluetoothDeviceList.get(0));
            }
        } else {
            if (effectiveBluetoothDeviceList.size() == 0) {
                ToastCompat.makeText(this, "正在查询!", ToastCompat.LENGTH_SHORT).show();
                // With no matching paired device, clicking the scan button starts discovery so
                // that unpaired devices can be found.
                btDeviceScan.callOnClick();
            } else if (effectiveBluetoothDeviceList.size() > 0) {
                for (BluetoothDevice device : effectiveBluetoothDeviceList) {
                    if (device.getName() != null) {
                        if (device.getName().equals(lastBlueName)) {
                            if (autoConnectModel) {
                                ToastCompat.s("根据配置的蓝牙型号尝试自动连接!");
                                autoConnect(device);
                            }
                        }
                    }
                }
            }
        }
        // Matching paired devices are added to the shown list in every case; when autoConnect
        // already ran, the Activity is finishing.
        for (BluetoothDevice device : effectiveBluetoothDeviceList) {
            foundDeviceList.add(device);
        }
        mDevicesArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Final step of every selection path: stops discovery, records the device, returns it to the
     * caller and closes the dialog.
     */
    public void autoConnect(BluetoothDevice lastCheckDevice){
        // Cancel discovery because it's costly and we're about to connect
        // 连接之前停止扫描
        mBluetoothAdapter.cancelDiscovery();
        // Keyed by String.valueOf of the config's "id", so several print configurations can each
        // keep their own device.
        if(printConfig!=null){
            PrintData.currBluetoothDeviceMap.put(String.valueOf(printConfig.get("id")),lastCheckDevice);
        }
        PrinterUtil.lastCheckDevice=lastCheckDevice;
        // Create the result Intent and include the MAC address
        //返回结果写入到数据Intent
        Intent intent = new Intent();
        intent.putExtra("deviceName", lastCheckDevice.getName());
        intent.putExtra("deviceAddress", lastCheckDevice.getAddress());
        intent.putExtra("blueType", blueType);
        // Set result and finish this Activity
        //设置要返回的值，并结束Activity
        setResult(Activity.RESULT_OK, intent);
        // The caller receives RESULT_OK with the extras deviceName, deviceAddress and blueType.
        finish();
    }

    /**
     * The on-click listener for any devices in the ListViews
     * 设备列表的点击监听器
     */
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        // A tap on an unpaired device starts pairing, and a tap on a paired one selects it at
        // once; a device that is still bonding is ignored.
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Cancel discovery because it's costly and we're about to connect
            // 连接之前停止扫描
            mBluetoothAdapter.cancelDiscovery();

            BluetoothDevice device = (BluetoothDevice) av.getAdapter().getItem(position);

            //Boolean returnValue你可以做是在配对成功还是配对失败时，显示一个对应的Toast
            Boolean returnValue = false;
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                //利用反射方法调用BluetoothDevice.createBond(BluetoothDevice remoteDevice);
                Method createBondMethod = null;
                try {
                    createBondMethod = BluetoothDevice.class.getMethod("createBond");
                    ToastCompat.makeText(BluetoothDeviceList.this, "正在匹配蓝牙,请稍等~", ToastCompat.LENGTH_LONG).show();
                    Log.d(TAG, "开始配对");
                    // Set before createBond so that BluetoothConnectActivityReceiver answers the
                    // PIN request for this device only; it clears the field after answering.
                    BluetoothConnectActivityReceiver.pairingAddress = device.getAddress();
                    // createBond is called through reflection; pairing finishes asynchronously,
                    // and the device is then returned by the BOND_BONDED branch of
                    // mFindBlueToothReceiver.
                    returnValue = (Boolean) createBondMethod.invoke(device);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            } else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                autoConnect(device);
            }
        }
    };

    //配对状态监听
    private final BroadcastReceiver mFindBlueToothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One receiver handles discovery results, bond changes and the end of discovery; the
            // scan-mode and adapter-state actions it is registered for fall through with no
            // effect.
            String action = intent.getAction();
            // When discovery finds a device
            //获得已经搜索到的蓝牙设备的action
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices are skipped here because getDeviceList already added the matching
                // paired ones.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {//搜索到的不是已经配对的
                    if(device.getName()!=null){//有蓝牙名称
                        boolean checkFlag = false;
                        if (filterBlueType.equals("ONE")) {
                            if (device.getName().trim().equals(filterBlueName)) {
                                checkFlag = true;//找到了指定的用于小票打印的蓝牙
                            }
                        } else if (filterBlueType.equals("ARRAY")) {
                            if (filterBlueName.contains(device.getName().trim())) {
                                checkFlag = true;
                            }
                        } else if (filterBlueType.equals("LIKE")) {
                            if (device.getName().trim().contains(filterBlueName)) {
                                checkFlag = true;
                            }
                        }
                        if (checkFlag) {
                            // Set to false when a device with the same address is already listed,
                            // so repeated ACTION_FOUND broadcasts for one device add it once.
                            boolean regConflit=true;
                            for(BluetoothDevice dev:foundDeviceList){
                                if(device.getAddress().equals(dev.getAddress())){
                                    regConflit=false;
                                }
                            }
                            if(regConflit){
                                foundDeviceList.add(device);
                            }
                        }
                    }
                }
                // The adapter is null if getDeviceList has not run yet, for example while
                // permissions are pending; the found device is still kept in foundDeviceList.
                if (mDevicesArrayAdapter != null) {
                    System.out.println("刷新蓝牙列表");
                    mDevicesArrayAdapter.notifyDataSetChanged();
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                //状态改变的广播
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_NONE:
                        Log.d(TAG, "取消配对");
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        Log.d(TAG, "正在配对......");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.d(TAG, "完成配对");
                        // Any device whose bond completes while this dialog is open is returned to
                        // the caller, including one paired from the list.
                        autoConnect(device);
                        break;
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Re-enables the scan button and hides the progress bar disabled and shown in the
                // button's click handler.
                btDeviceScan.setEnabled(true);
                dialogScanProcess.setVisibility(View.GONE);
            }
        }
    };
}

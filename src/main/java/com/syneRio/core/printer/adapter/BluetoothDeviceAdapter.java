/*
 * Feeds a list of Bluetooth devices into a list view, one row per device showing its name, a
 * connection or pairing label, and an icon picked from the device class. The caller's list is kept
 * by reference, so the count and the rows follow it, and each position also serves as the item id.
 * Rows are recycled through a holder stored in the view tag.
 */
package com.syneRio.core.printer.adapter;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syneRio.core.R;

import java.util.List;

public class BluetoothDeviceAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private List<BluetoothDevice> mList;
    private String currDeviceAddress;
    /**
     * A null currDeviceAddress means no row is shown as connected.
     */
    public BluetoothDeviceAdapter(Context context, List<BluetoothDevice> list,String currDeviceAddress) {
        mContext = context;
        mList = list;
        this.currDeviceAddress = currDeviceAddress;

        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a fresh row is inflated and has its views looked up; the holder goes in the tag so
        // recycled rows skip the lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.bluetooth_device_item, null);
            holder = new ViewHolder();
            holder.tvName = convertView.findViewById(R.id.tv_bluetooth_device_name);
            holder.icon = convertView.findViewById(R.id.icon);
            holder.state  = convertView.findViewById(R.id.bluetooth_item_conn_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BluetoothDevice device = mList.get(position);
        // An empty or null name falls back to the device address.
        if (TextUtils.isEmpty(device.getName()))
            holder.tvName.setText(device.getAddress());
        else
            holder.tvName.setText(device.getName());

        // The connected check wins over pairing; a bonded device that is not the current one gets
        // an empty label, which also clears text left over in a recycled row.
        if(currDeviceAddress!=null && currDeviceAddress.equals(device.getAddress())){
            holder.state.setText("已连接");
            holder.state.setTextColor(mContext.getResources().getColor(R.color.main));
        }else if(device.getBondState()!=BluetoothDevice.BOND_BONDED){
            holder.state.setText("未配对");
            holder.state.setTextColor(mContext.getResources().getColor(R.color.gray));
        }
        else
            holder.state.setText("");

        // Imaging-class devices get the printer icon, all others the generic one.
        if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
            holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.printer));
        } else {
            holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ble));
        }

        return convertView;
    }

    private class ViewHolder {
        TextView tvName;

        ImageView icon;
        TextView state;
    }
}

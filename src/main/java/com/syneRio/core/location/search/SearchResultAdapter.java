/*
 * Backs a list of PoiItem search results and marks one selected row. setData replaces the list and
 * setSelectedPosition moves the mark. Neither method calls notifyDataSetChanged, so the caller
 * must call it before the list redraws.
 */
package com.syneRio.core.location.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.syneRio.core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * POI rows of LocationActivity: title, address, and a check on the selected row.
 */
public class SearchResultAdapter extends BaseAdapter {

    private Context context;
    private List<PoiItem> data = new ArrayList<>();
    /**
     * -1 means no row is selected, because it matches no position.
     */
    private int selectedPosition = -1;

    public SearchResultAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<PoiItem> data) {
        // Keeps the caller's list itself, not a copy.
        this.data = data;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so a reused view gets its title, address and check set again below
        // and shows no values from its old position.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.location_search_item, parent, false);
        }
        PoiItem poiItem = data.get(position);
        ((TextView) convertView.findViewById(R.id.poiTitle)).setText(poiItem.getTitle());
        ((TextView) convertView.findViewById(R.id.poiAddress)).setText(poiItem.getSnippet());
        // INVISIBLE, unlike GONE, keeps the check's space, so rows line up whether they are
        // checked or not.
        convertView.findViewById(R.id.poiChecked).setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}

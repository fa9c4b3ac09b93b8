package com.syneRio.core.location;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.MyLocationStyle;

/**
 * The AMap map view that the bubu-map component hosts.
 */
public class WeexMapView extends MapView {

    private AMap aMap;

    public WeexMapView(Context context) {
        super(context);
        onCreate(null);
        aMap = getMap();
    }

    public AMap getaMap() {
        return aMap;
    }

    /**
     * Sets how the own location point shows and moves the map (MyLocationStyle.LOCATION_TYPE_*).
     */
    public void setMapModel(int model) {
        MyLocationStyle style = aMap.getMyLocationStyle();
        if (style == null) {
            style = new MyLocationStyle();
        }
        aMap.setMyLocationStyle(style.myLocationType(model));
    }

    public void showLocationButton(boolean yes) {
        aMap.getUiSettings().setMyLocationButtonEnabled(yes);
    }

    public void showLocationPoint(boolean yes) {
        aMap.setMyLocationEnabled(yes);
    }

    public void setMapType(int mapType) {
        aMap.setMapType(mapType);
    }
}

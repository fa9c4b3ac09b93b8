/*
 * Shared string tags that name error categories such as print, page, camera, Bluetooth, location,
 * network and load failures. Most values repeat their field name.
 */
package com.syneRio.core.exception;

public class Constant {
    public static final String PRINT_ERROR = "PRINT_ERROR";

    public static final String PAGE_ERROR = "PAGE_ERROR";

    public static final String WXMAP_ERROR = "WXMAP_ERROR";

    public static final String WEB_ERROR = "WEB_ERROR";

    public static final String CAMERA_ERROR = "CAMERA_ERROR";

    public static final String VIDEO_ERROR = "VIDEO_ERROR";

    public static final String IMAGE_ERROR = "IMAGE_ERROR";

    public static final String BLUETOOTH_ERROR = "BLUETOOTH_ERROR";

    public static final String LOCATION_ERROR = "LOCATION_ERROR";

    public static final String NET_ERROR = "NET_ERROR";

    /**
     * The stored value differs from the field name, so code comparing strings must match
     * FINISH_LOAD_ERROR.
     */
    public static final String LOAD_ERROR = "FINISH_LOAD_ERROR";

    /**
     * Unlike the other tags, this value is lower case.
     */
    public static final String WX_NETWORK_ERROR = "wx_network_error";
}

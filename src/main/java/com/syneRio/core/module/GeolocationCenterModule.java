package com.syneRio.core.module;

import com.taobao.weex.common.WXModule;

/**
 * Registered as "geolocation"; declares no members of its own.
 */
public class GeolocationCenterModule extends WXModule {

}

/*
 * Declares an empty Weex module that defines no methods callable from JS.
 */
package com.syneRio.core.dragFloatAction;

import com.taobao.weex.common.WXModule;

public class CustomLogoModule extends WXModule {

}

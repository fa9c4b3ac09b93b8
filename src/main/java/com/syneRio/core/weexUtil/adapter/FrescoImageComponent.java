/*
 * Adds nothing to WXImage: the constructor only forwards its arguments, so the image loads through
 * whatever image adapter the engine has.
 */
package com.syneRio.core.weexUtil.adapter;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXImage;
import com.taobao.weex.ui.component.WXVContainer;

/**
 * image 组件：src 交给引擎的图片适配器（FrescoImageAdapter）加载
 */
public class FrescoImageComponent extends WXImage {
    public FrescoImageComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }
}

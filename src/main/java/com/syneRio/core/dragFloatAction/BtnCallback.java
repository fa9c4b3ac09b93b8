package com.syneRio.core.dragFloatAction;

/**
 * Single-result callback; the Boolean is boxed, so implementations can receive null.
 */
public interface BtnCallback {
    /**
     *  回调方法 把ture 或false 写进去
     */
    void back(Boolean res);

}

/*
 * A FrameLayout with no behaviour of its own; its two constructors let it be created in code or
 * inflated from XML.
 */
package com.syneRio.core.dragFloatAction;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 页面上的悬浮按钮（客服图标与未读数）
 */
public class MyButton extends FrameLayout {

    public MyButton(Context context) {
        super(context);
    }

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

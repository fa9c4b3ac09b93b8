/*
 * Base activity that gives each screen its own Weex SDK instance and passes Android lifecycle
 * callbacks on to it. onCreate calls createWeexInstance, which first destroys any earlier instance
 * and then registers the activity as the render listener. onViewCreated then places the rendered
 * view into the container given to setContainer. The static mInstance follows whichever activity
 * was created or resumed last. It is cleared on destroy only if it still points at this activity's
 * instance.
 */
package com.syneRio.core.base;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXSDKInstance;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * desc:封装底层的操作
 */

public abstract class WeexBasicActivity extends AppCompatActivity implements IWXRenderListener {

    /**
     * The instance of the activity of this type last created or resumed; each activity keeps its
     * own in mActivityInstance.
     */
    public static WXSDKInstance mInstance;
    protected WXSDKInstance mActivityInstance;
    /**
     * Holds rendered Weex views. It stays null until a subclass calls setContainer, and while it
     * is null onViewCreated drops every view it receives.
     */
    private ViewGroup mContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //创建实例
        createWeexInstance();
        // createWeexInstance must run first. It is what sets mActivityInstance, so this call relies
        // on it not being null.
        mActivityInstance.onActivityCreate();
        //窗口透明
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    /**
     * 容器
     */
    protected final void setContainer(ViewGroup container) {
        mContainer = container;
    }

    /**
     * 释放weex实例
     */
    protected void destoryWeexInstance() {
        //释放掉weex 实例
        if (mActivityInstance != null) {
            //去掉事件注册
            mActivityInstance.registerRenderListener(null);
            //销毁实例
            mActivityInstance.destroy();
            // The shared field is cleared only when it still holds this activity's instance. This
            // way, destroying one activity does not wipe the reference kept for another activity
            // that resumed after it.
            if (mInstance == mActivityInstance) {
                mInstance = null;
            }
            mActivityInstance = null;
        }
    }

    /**
     * 创建实例：并注册渲染监听事件
     */
    protected void createWeexInstance() {
        //释放掉weex 实例
        destoryWeexInstance();
        //创建rect 对象
        Rect rect = new Rect();
        //获取窗口可见区域
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        //创建mInstance
        mActivityInstance = new WXSDKInstance(this);
        mInstance = mActivityInstance;
        //注册渲染监听事件
        mActivityInstance.registerRenderListener(this);
    }

    /*****************************************实例的生命周期****************************************************/
    @Override
    public void onStart() {
        super.onStart();
        if (mActivityInstance != null) {
            mActivityInstance.onActivityStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes this activity's instance the shared one each time it returns to the foreground. If
        // mActivityInstance is null, the shared field becomes null too.
        mInstance = mActivityInstance;
        if (mActivityInstance != null) {
            mActivityInstance.onActivityResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Exceptions from the instance's pause handling are reported to Bugly and swallowed, so
        // they never stop the activity from pausing.
        try {
            if (mActivityInstance != null) {
                mActivityInstance.onActivityPause();
            }
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (mActivityInstance != null) {
            mActivityInstance.onActivityStop();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The instance is notified before destoryWeexInstance sets mActivityInstance to null. With
        // the order reversed, the null check would skip the notification.
        if (mActivityInstance != null) {
            mActivityInstance.onActivityDestroy();
        }
        destoryWeexInstance();
    }

    /******************************************IWXRenderListener***************************************************/
    @Override
    public void onViewCreated(WXSDKInstance wxsdkInstance, View view) {
        if (mContainer != null) {
            // Clearing first means the container only ever holds the newest rendered root view.
            mContainer.removeAllViews();
            mContainer.addView(view);
        }
    }

    /**
     * These callbacks do nothing here, and subclasses override them to react to render results,
     * refreshes or errors.
     */
    @Override
    public void onRenderSuccess(WXSDKInstance wxsdkInstance, int i, int i1) {

    }

    @Override
    public void onRefreshSuccess(WXSDKInstance wxsdkInstance, int i, int i1) {
    }

    @Override
    public void onException(WXSDKInstance wxsdkInstance, String s, String s1) {

    }

}

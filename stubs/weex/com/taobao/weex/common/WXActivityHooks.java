// Stand-in for the Weex engine (not served by any registry): the activity's hooks that the instance
// forwards to its modules and components; each does nothing unless overridden.
package com.taobao.weex.common;

import android.content.Intent;

public interface WXActivityHooks {
    default void onActivityCreate() {
    }

    default void onActivityStart() {
    }

    default void onActivityResume() {
    }

    default void onActivityPause() {
    }

    default void onActivityStop() {
    }

    default void onActivityDestroy() {
    }

    default boolean onActivityBack() {
        return false;
    }

    default void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    default void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}

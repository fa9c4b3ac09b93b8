/*
 * Static push configuration strings: a channel name, Umeng app key and secrets, and the ids and
 * keys for the Xiaomi, Meizu and OPPO vendor channels.
 */
package com.syneRio.core.helper;

public class PushConstants {
    // 阿里的友盟平台上申请
    public static final String CHANNEL = "com.aikuaixiao";


    /**
     * PushHelper reads its Umeng key and secret from com.syneRio.core.Constant, not from here.
     */
    public static final String APP_KEY = "YOUR_UMENG_APP_KEY";

    public static final String APP_MASTER_SECRET = "YOUR_UMENG_APP_MASTER_SECRET";


    public static final String MESSAGE_SECRET = "YOUR_UMENG_MESSAGE_SECRET";

    //小米
    public static final String MI_ID = "YOUR_MI_APP_ID";
    public static final String MI_KEY = "YOUR_MI_APP_KEY";

    /**
     * Meizu app id and key, paired like the Xiaomi entries above.
     */
    public static final String MEI_ZU_ID = "YOUR_MEIZU_APP_ID";
    public static final String MEI_ZU_KEY = "YOUR_MEIZU_APP_KEY";

    /**
     * OPPO uses a key and secret pair rather than an id and key.
     */
    public static final String OPPO_KEY = "YOUR_OPPO_APP_KEY";
    public static final String OPPO_SECRET = "YOUR_OPPO_APP_SECRET";
}

package com.syneRio.core.location;

import android.content.Intent;

import com.syneRio.core.Constant;

public class Utils {

    /**
     * Action of the broadcast that closes the background location service.
     */
    public static final String CLOSE_BRODECAST_INTENT_ACTION_NAME = "com.syneRio.core.location.CLOSE_SERVICE";

    public static Intent getCloseBrodecastIntent() {
        return new Intent(CLOSE_BRODECAST_INTENT_ACTION_NAME).setPackage(Constant.APPLICATION_ID);
    }
}

// Stand-in for the Luban image compressor (com.top.zibin.luban): what the caller hears about each file.
package com.top.zibin.luban;

import java.io.File;

public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}

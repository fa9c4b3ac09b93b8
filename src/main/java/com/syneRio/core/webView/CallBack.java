/*
 * Single-method callback that receives a finished snapshot's path string.
 */
package com.syneRio.core.webView;

public interface CallBack {
  void onReturn(String path);
}

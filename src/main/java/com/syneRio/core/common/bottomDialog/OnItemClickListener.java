/*
 * Callback that receives the Item a user clicked in a bottom dialog.
 */
package com.syneRio.core.common.bottomDialog;

public interface OnItemClickListener {
    void click(Item item);
}

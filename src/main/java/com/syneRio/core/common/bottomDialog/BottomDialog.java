/*
 * A title-less Dialog anchored at the screen bottom and as wide as the screen, built from the
 * bottom_dialog layout. title shows the title view. orientation sets the direction of the item
 * row. inflateMenu turns each menu item into a TextView that hands an Item with the item's title
 * to the listener. show and dimiss open and close it. Call orientation before inflateMenu, because
 * item widths are fixed when the items are added.
 */
package com.syneRio.core.common.bottomDialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.syneRio.core.R;

/**
 * Dialog at the bottom of the screen, as wide as the screen, listing the items of a menu resource.
 */
public class BottomDialog {
    private final Context context;
    private final Dialog dialog;
    private final TextView titleView;
    private final LinearLayout itemsView;

    public BottomDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.bottom_dialog);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(Utils.getScreenWidth(context), WindowManager.LayoutParams.WRAP_CONTENT);
        titleView = dialog.findViewById(R.id.bottom_dialog_title);
        itemsView = dialog.findViewById(R.id.bottom_dialog_items);
    }

    public void title(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * LinearLayout.HORIZONTAL (0) or LinearLayout.VERTICAL (1); call before inflateMenu.
     */
    public void orientation(int orientation) {
        itemsView.setOrientation(orientation);
    }

    public void inflateMenu(int menuRes, final OnItemClickListener onItemClickListener) {
        // The PopupMenu exists only to supply an empty Menu that MenuInflater can fill; the popup
        // itself is never shown.
        Menu menu = new PopupMenu(context, new View(context)).getMenu();
        new MenuInflater(context).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            // Only the title is carried over, so the listener tells items apart by their title
            // text.
            final Item item = new Item(String.valueOf(menu.getItem(i).getTitle()));
            TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.bottom_dialog_item, itemsView, false);
            view.setText(item.getTitle());
            view.setOnClickListener(v -> onItemClickListener.click(item));
            if (itemsView.getOrientation() == LinearLayout.HORIZONTAL) {
                // In a horizontal row, each item gets zero width and weight 1, so the row is split
                // equally; for example, three items take a third each.
                view.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            itemsView.addView(view);
        }
    }

    public void show() {
        dialog.show();
    }

    public void dimiss() {
        dialog.dismiss();
    }
}

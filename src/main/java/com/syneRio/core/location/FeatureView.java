/*
 * Frame that inflates the feature layout into itself and shows string resources in its title and
 * description text views.
 */
package com.syneRio.core.location;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syneRio.core.R;

public final class FeatureView extends FrameLayout {
    public FeatureView(final Context context) {
        super(context);

        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root adds the views as children, so the setters' findViewById
        // calls can find them.
        inflater.inflate(R.layout.feature, this);
    }

    public synchronized void setTitleId(final int titleId) {
        final TextView title = findViewById(R.id.title);
        title.setText(titleId);
    }

    public synchronized void setDescriptionId(final int descriptionId) {
        final TextView description = findViewById(R.id.description);
        description.setText(descriptionId);
    }

}

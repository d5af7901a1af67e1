package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.TextView;

/**
 * A check box preference whose title wraps over as many lines as it needs.
 */
@SuppressWarnings("deprecation")
public class LongTitleCheckBoxPreference extends CheckBoxPreference {

    public LongTitleCheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // A custom layout may have no title view, hence the null check.
        TextView title = view.findViewById(android.R.id.title);
        if (title != null) {
            // Set after super binds the view, so it overrides the single-line title.
            title.setSingleLine(false);
        }
    }
}

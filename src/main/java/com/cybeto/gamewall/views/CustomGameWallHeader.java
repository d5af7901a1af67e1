package com.cybeto.gamewall.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;

import com.cybeto.gamewall.R;
import com.cybeto.gamewall.interfaces.GamewallHeaderCallbackInterface;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

/**
 * Gamewall header view; its layout is inflated into this RelativeLayout, which acts as the root.
 */
public class CustomGameWallHeader extends RelativeLayout {

    private static final String TAG = CustomGameWallHeader.class.getName();
    /**
     * Reference to callback interface
     */
    protected GamewallHeaderCallbackInterface gamewallHeaderCallbackInterface;

    private AutoResizeSingleLineTextView mTitle;

    /**
     * Root view of the header
     */
    protected View rootView;

    /**
     * Creates a gamewall header.
     *
     * @param context                         the {@link Context} used with the header
     * @param gamewallHeaderCallbackInterface the callback interface used with the
     *                                        header
     */
    public CustomGameWallHeader(Context context,
                                GamewallHeaderCallbackInterface gamewallHeaderCallbackInterface) {
        super(context);
        this.gamewallHeaderCallbackInterface = gamewallHeaderCallbackInterface;
        init();
    }

    /**
     * Inflates the header layout, upper-cases the title and applies the
     * configured title font to it and to its optional shadow view.
     */
    private void init() {
        rootView = inflate(getContext(), R.layout.gamewall_header, this);
        mTitle = (AutoResizeSingleLineTextView) findViewById(R.id.gamewallHeaderTitleView);
        // Upper-casing happens before the font step so the shadow can copy the already upper-cased
        // title.
        mTitle.setText(mTitle.getText().toString().toUpperCase());

        // Any font loading failure, such as a missing asset, is only logged; the header then keeps
        // its default typeface.
        try {
            String font = getContext().getResources()
                    .getString(R.string.bee7_title_font_file);

            // An empty font name skips custom typefaces entirely.
            if (Utils.hasText(font)) {
                String fontFile = "fonts/" + font;
                Typeface tf = Typeface.createFromAsset(getContext().getAssets(), fontFile);
                mTitle.setTypeface(tf);
                mTitle.setIncludeFontPadding(false);
                mTitle.invalidate();
                // Looked up by name because the shadow view may not exist in every layout; 0 means
                // it is absent.
                int shadowViewId = getResources().getIdentifier("gamewallHeaderTitleViewShadow", "id", getContext().getPackageName());
                if (shadowViewId != 0x0) {
                    AutoResizeSingleLineTextView shadowView = (AutoResizeSingleLineTextView) findViewById(shadowViewId);
                    shadowView.setText(mTitle.getText().toString().toUpperCase());
                    shadowView.setTypeface(tf);
                    shadowView.setIncludeFontPadding(false);
                    shadowView.invalidate();
                }
            }
        } catch (Exception e) {
            Logger.debug(TAG, e, "Failed to load font");
        }
    }

}

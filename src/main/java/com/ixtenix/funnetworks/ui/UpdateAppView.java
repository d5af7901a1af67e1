/*
 * Shows a banner that prompts the user to update the app, built after inflation from child views
 * looked up by id. init chooses between a custom banner driven by GridManager's update title, icon
 * and action and a default made from string resources and the app icon. If the custom extra-bold
 * font loads, it then upper-cases the action text, swaps fonts and hides the icon. Clicks go to
 * the inner layout rather than to this view. Setting GONE during a privacy update requests the
 * update URL, and postDelayed forces a 5-second delay in that state. destroyView drops the
 * drawables.
 */
package com.ixtenix.funnetworks.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Util;

public class UpdateAppView extends RelativeLayout {

	private TextView textNewUpdateAvailable;
	private TextView textUpdateNow;
	private ImageView backgroundImage;
	private View innerLayout;
	private ImageView icon;
	private ImageView closeButton;
	/**
	 * Used for the GridManager lookups; it is the same object that getContext() returns.
	 */
	private Context context;
	
	public UpdateAppView(Context context) {
		super(context);
		this.context = context;
	}

	public UpdateAppView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public UpdateAppView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		init();
	}

	private void init() {
		
		// All later methods dereference these fields, so the view must be inflated from a layout
		// that has these ids before any other method is called.
		textNewUpdateAvailable = (TextView) findViewById(R.id.update_app_text_new_update_available);
		textUpdateNow = (TextView) findViewById(R.id.update_app_text_update_now);
		backgroundImage = (ImageView) findViewById(R.id.update_app_background);
		icon = (ImageView) findViewById(R.id.update_app_icon);
		innerLayout = (View) findViewById(R.id.update_app_inner_layout);
		closeButton = (ImageView) findViewById(R.id.update_app_close_button);
		
		// When it returns true, shouldShowCustomBanner has already set the title, the icon and the
		// action text as a side effect.
		if (!shouldShowCustomBanner()) {
			// for games with no specific cross promo banner tagging
			textNewUpdateAvailable.setText(getResources().getString(R.string.app_update_dialog_title));
			textUpdateNow.setText(getResources().getString(R.string.app_update_dialog_button));
			icon.setImageResource(R.mipmap.icon);
			icon.setVisibility(VISIBLE);
		}
		
		Typeface extraBoldTypeface = Util.loadCustomFont(
				getContext().getString(R.string.info_web_screen_extra_bold_typeface),
				getContext().getAssets());
		Typeface semiBoldTypeface = Util.loadCustomFont(
				getContext().getString(R.string.info_web_screen_semi_bold_typeface),
				getContext().getAssets());
		// Runs for both custom and default banners and overrides the icon visibility set above.
		// With the font loaded, the icon is always hidden, a custom icon included.
		if (extraBoldTypeface != null) {
			// Upper-cases whatever text is current, whether it is the default string or the custom
			// action.
			textUpdateNow.setText(textUpdateNow.getText().toString().toUpperCase());
			textUpdateNow.setTypeface(extraBoldTypeface);
			textNewUpdateAvailable.setTypeface(semiBoldTypeface);
			icon.setVisibility(GONE);
		}
	}
	
	public void destroyView() {
		backgroundImage.setImageDrawable(null);
		// Releases the drawables so the view no longer holds the banner bitmaps after it is
		// dismissed.
		innerLayout.setBackgroundDrawable(null);
		icon.setImageDrawable(null);
	}
	
	@Override
	public void  setOnClickListener (OnClickListener l){
		// The listener is attached to the inner layout, so taps on this view outside that layout
		// do not reach it.
		innerLayout.setOnClickListener(l);
	}
	
	private boolean shouldShowCustomBanner() {
		
		// A custom banner needs both a title and an icon name; the action text is optional.
		if (TextUtils.isEmpty(GridManager.getUpdateTitle(context)) || TextUtils.isEmpty(GridManager.getUpdateIcon(context))) {
			return false;
		}
		
		// getIdentifier returns 0 when no mipmap has that name. The custom banner is still used
		// with its title, but without an icon.
		int id = getResources().getIdentifier(GridManager.getUpdateIcon(context), "mipmap", getContext().getPackageName());
		if (id == 0) {
			icon.setVisibility(GONE);
		} else {
			icon.setImageDrawable(getResources().getDrawable(id));	
			icon.setVisibility(VISIBLE);
		}
			
		getTextNewUpdateAvailable().setText(GridManager.getUpdateTitle(context));
		// Without an action text the action label is hidden rather than left showing the default
		// text; it keeps its place, since the background's bottom is aligned to it.
		if (!TextUtils.isEmpty(GridManager.getUpdateAction(context))) {
			getTextUpdateNow().setText(GridManager.getUpdateAction(context));
			getTextUpdateNow().setVisibility(VISIBLE);
		} else {
			getTextUpdateNow().setVisibility(INVISIBLE);
		}
		
		return true;
	}
	
	public TextView getTextUpdateNow() {
		return textUpdateNow;
	}

	public void setTextUpdateNow(String textUpdateNow) {
		this.textUpdateNow.setText(textUpdateNow);
	}

	public void setTextUpdateNow(int resId) {
		this.textUpdateNow.setText(resId);
	}
	
	public TextView getTextNewUpdateAvailable() {
		return textNewUpdateAvailable;
	}

	public void setTextNewUpdateAvailable(String textNewUpdateAvailable) {
		this.textNewUpdateAvailable.setText(textNewUpdateAvailable);
	}

	public void setTextNewUpdateAvailable(int resId) {
		this.textNewUpdateAvailable.setText(resId);
	}
	
	public ImageView getBackgroundImage() {
		return backgroundImage;
	}

	public void setBackgroundImage(Bitmap backgroundImage) {
		this.backgroundImage.setImageBitmap(backgroundImage);
		// The same bitmap is shown as the image and also used as the inner layout's background.
		innerLayout.setBackgroundDrawable(new BitmapDrawable(backgroundImage));
	}

	public void setBackgroundImage(int backgroundResourceId) {
		this.backgroundImage.setImageResource(backgroundResourceId);
		innerLayout.setBackgroundResource(backgroundResourceId);
	}

	public ImageView getIcon() {
		return icon;
	}

	public void setIcon(ImageView icon) {
		// Replaces only the field and does not add the view to the layout, but later calls such as
		// destroyView act on the new view.
		this.icon = icon;
	}

	public View getInnerLayout() {
		return innerLayout;
	}

	public void setInnerLayout(View innerLayout) {
		this.innerLayout = innerLayout;
	}
	
	public ImageView getCloseButton() {
		return closeButton;
	}
	
	/*
	 * When hidden during a privacy update, the update URL is requested.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Only GONE triggers the request; INVISIBLE does not.
		if (visibility == View.GONE) {
			if (GridManager.isPrivacyUpdate(getContext())) {
				GridManager.getUpdateUrl(getContext(), true);	
			}
		}
	}
	
	/*
	 * During a privacy update the delay is always 5 seconds.
	 */
	@Override
	public boolean postDelayed(Runnable action, long delayMillis) {
		// Every action posted on this view is affected, whatever delay the caller passes. Example:
		// postDelayed(r, 2000) waits 5000 ms during a privacy update.
		return super.postDelayed(action, GridManager.isPrivacyUpdate(getContext()) ? 5000 : delayMillis);
	}
}

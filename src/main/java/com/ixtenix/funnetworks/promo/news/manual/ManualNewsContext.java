package com.ixtenix.funnetworks.promo.news.manual;

import com.ixtenix.funnetworks.promo.news.NewsContext;
import com.ixtenix.funnetworks.promo.news.NewsData;
import com.ixtenix.funnetworks.promo.news.NewsPreparer;

/**
 * A manual news context: adds the button preparer, how often the news was opened and the
 * position of the creative shown last in the show policy's order.
 */
public class ManualNewsContext extends NewsContext {

	private final ManualNewsButtonsPreparer buttonsPreparer;
	/**
	 * Starts at 0 in each new context, so the count does not carry over to a new one.
	 */
	private int openCount;
	/**
	 * Starts at 0 in each new context; it is used only when the show policy moves through the
	 * creatives in order.
	 */
	private int lastNextShownCreativePosition;

	public ManualNewsContext(NewsData data, NewsPreparer preparer, ManualNewsButtonsPreparer buttonsPreparer) {
		super(data, preparer);
		this.buttonsPreparer = buttonsPreparer;
	}

	public ManualNewsButtonsPreparer getButtonsPreparer() {
		return buttonsPreparer;
	}

	public int getOpenCount() {
		return openCount;
	}

	public void setOpenCount(int openCount) {
		this.openCount = openCount;
	}

	public int getLastNextShownCreativePosition() {
		return lastNextShownCreativePosition;
	}

	public void setLastNextShownCreativePosition(int lastNextShownCreativePosition) {
		this.lastNextShownCreativePosition = lastNextShownCreativePosition;
	}
}

package com.ixtenix.funnetworks.promo.news;

/**
 * One news as it is offered: its parsed data and the preparer of its creatives. A manager keeps
 * one current context; callbacks for any other are dropped.
 */
public class NewsContext {

	/**
	 * Both fields are final, so a context stays tied to one news and one preparer for its whole
	 * life.
	 */
	private final NewsData data;
	private final NewsPreparer preparer;

	public NewsContext(NewsData data, NewsPreparer preparer) {
		this.data = data;
		this.preparer = preparer;
	}

	public NewsData getData() {
		return data;
	}

	public NewsPreparer getPreparer() {
		return preparer;
	}

	@Override
	public String toString() {
		return "[NewsContext: " + data + "]";
	}
}

package com.ixtenix.funnetworks.analytics.bigquery;

import android.content.Context;
import android.text.TextUtils;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.RESTClient;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Queues analytics events and posts them, as a JSON array, to the event URLs that the grid
 * names (the first one that takes them). Until the grid names them, events wait in the queue.
 */
public class BigQueryTracker {

	private static final String TAG = BigQueryTracker.class.getSimpleName();
	private static final String PREFS = "bigQuery";

	/**
	 * Guarded by synchronizing on the queue itself; events stay in it until some URL accepts them.
	 */
	private final List<BigQueryEvent> queue = new ArrayList<>();
	/**
	 * A single thread, so sends never overlap and run in the order they were asked for.
	 */
	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	/**
	 * The list is replaced whole rather than changed, so send reads either the old list or the new
	 * one.
	 */
	private volatile List<String> eventUrls;
	private final Context context;

	public BigQueryTracker(Context context) {
		this.context = context.getApplicationContext();
		String urls = context.getSharedPreferences(PREFS, 0).getString("eventUrls", "");
		// The split list has a fixed size, which is fine because setEventUrl swaps the list
		// instead of editing it.
		eventUrls = urls.isEmpty() ? new ArrayList<String>() : Arrays.asList(urls.split(","));
	}

	public void setEventUrl(Context context, List<String> urls) {
		eventUrls = new ArrayList<>(urls);
		context.getSharedPreferences(PREFS, 0).edit().putString("eventUrls", TextUtils.join(",", urls)).apply();
	}

	/** Whether the grid names the event group among its active ones. */
	public boolean isGroupActive(String gid) {
		String groups = context.getSharedPreferences(GridManager.PREFS, 0).getString(GridManager.JSON_ACTIVE_EVENT_GROUPS, "");
		// The quoted id is matched inside the stored text, so gid "a" does not match a group "ab".
		return groups.contains("\"" + gid + "\"");
	}

	public void addEvent(BigQueryEvent event) {
		addEvent(event, false);
	}

	/** Queues the event; an immediate one is sent at once with what is queued. */
	public void addEvent(BigQueryEvent event, boolean immediately) {
		synchronized (queue) {
			queue.add(event);
		}
		if (immediately) {
			// Everything queued is sent, not just this event.
			sendEventsToBackend(true);
		}
	}

	public void sendEventsToBackend(boolean trySend) {
		sendEventsToBackend(trySend, false);
	}

	/** Sends what is queued when trySend, on the sender thread; whether a send was started. */
	public boolean sendEventsToBackend(boolean trySend, final boolean force) {
		if (!trySend) {
			return false;
		}
		sender.execute(new Runnable() {
			@Override
			public void run() {
				send();
			}
		});
		// True means only that a send was scheduled, not that the events arrived.
		return true;
	}

	/** The grid is loaded and names the event URLs: what waited is sent. */
	public void onGridLoad() {
		sendEventsToBackend(true, true);
	}

	private void send() {
		List<BigQueryEvent> events;
		synchronized (queue) {
			if (queue.isEmpty()) {
				return;
			}
			// A copy is sent, so events added during the request stay queued for the next send.
			events = new ArrayList<>(queue);
		}
		JSONArray body = new JSONArray();
		for (BigQueryEvent event : events) {
			body.put(event.toJSON());
		}
		// URLs are tried in order and the first non-null answer stops the loop. With no URLs, or
		// when every URL fails, all events stay queued.
		for (String url : eventUrls) {
			try {
				if (RESTClient.getString(url, body.toString(), RESTClient.RequestType.POST, FunNetworks.getUserAgent(), new StringBuilder(), null, true) != null) {
					synchronized (queue) {
						// Only the events that were sent are removed; later ones remain.
						queue.removeAll(events);
					}
					return;
				}
			} catch (Exception e) {
				Logger.debug(TAG, "Events not sent to %s", url, e);
			}
		}
	}
}

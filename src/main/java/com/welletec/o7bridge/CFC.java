/*
 * Forwards backend configuration events -1100 and -1101 from the event bus to Unity as "0" or "1"
 * on BackendConfiguration. Without a monitor, only the latest event id is kept, and it is sent
 * once setMonitor supplies one; 0 means nothing is pending.
 */
package com.welletec.o7bridge;

import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.unity3d.player.UnityPlayer;

public class CFC implements EventListener {
	private static String gMonitor;
	private static int gUnreportedBackendEvent; 

	private final static Object gStatusLock = new Object();

	@Override
	public void onEvent(int id, Object data) {
		switch (id) {
			// backend configuration events: -1100 disabled, -1101 configured
			case -1101:
			case -1100:
				synchronized (gStatusLock) {
					if (gMonitor == null)
						gUnreportedBackendEvent = id;
					else
						sendBackendEvent(id);
				}
				break;
		}
	}
	
	
	public static void onCreate() {
		EventBus eventBus = EventBus.getInstance();
		CFC listener = new CFC();
	    eventBus.addListener(-1100, listener);
	    eventBus.addListener(-1101, listener);
	}

	public static void setMonitor(String monitor) {
		synchronized (gStatusLock) {
			gMonitor = monitor;
			if (gMonitor != null && gUnreportedBackendEvent != 0) {
				sendBackendEvent(gUnreportedBackendEvent);

				gUnreportedBackendEvent = 0;
			}
		}
	}
	
	/**
	 * Callers hold gStatusLock and pass a non-null monitor. Any id other than -1100 is sent as
	 * configured.
	 */
	private static void sendBackendEvent(int id) {
		final String CONFIGURED = "1";
		final String DISABLED = "0";

		String serialised = id == -1100 ? DISABLED : CONFIGURED;
		UnityPlayer.UnitySendMessage(gMonitor, "BackendConfiguration", serialised);
	}
}

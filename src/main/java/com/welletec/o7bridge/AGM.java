/*
 * Tracks whether the age gate has been passed, fed by event -1200 from the event bus, and lets
 * Unity poll for changes. A change against the last reported value sends one "AgeGateUpdate"
 * message, held back until a monitor is set. No further message is sent until Unity calls update.
 */
package com.welletec.o7bridge;

import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.unity3d.player.UnityPlayer;

public class AGM implements EventListener {
	private final static int VALUE_NO = 0;
	private final static int VALUE_YES = 1;
	private final static int VALUE_NO_CHANGE = 2;

	private final static int FIELD_WIDTH = 2;
	private final static int FIELD_MASK = (1 << FIELD_WIDTH) - 1;
	
	private final static int UPDATE_CLEAR = 0;
	private final static int UPDATE_WAITING = 1;
	private final static int UPDATE_SIGNALLED = 2;
	
	private static String gMonitor;
	private static int gUpdateState;
	
	private final static Object gStatusLock = new Object();
	private final static Status gLatest = new Status();
	private final static Status gReported = new Status();

	@Override
	public void onEvent(int id, Object data) {
		switch (id) {
			// age gate state change
			case -1200:
				synchronized (gStatusLock) {
					// The data is cast to Boolean, so the event must carry one.
					boolean state = ((Boolean) data).booleanValue();
					gLatest.passed = state ? VALUE_YES : VALUE_NO;
					if (gReported.passed != gLatest.passed)
						signal();
				}
				break;
		}
	}
	
	
	public static void onCreate() {
	    EventBus.getInstance().addListener(-1200, new AGM());
	}
	
	public static void setMonitor(String monitor) {
		synchronized (gStatusLock) {
			gMonitor = monitor;
			if (gUpdateState == UPDATE_WAITING && gMonitor != null) {
				UnityPlayer.UnitySendMessage(gMonitor, "AgeGateUpdate", "");
				gUpdateState = UPDATE_SIGNALLED;
			}
		}
	}

	public static int update() {
		synchronized (gStatusLock) {
			// Returns 1 or 0 when the value changed since the last call, otherwise 2. The initial
			// reported value is 2, so the first event always counts as a change.
			int delta = gReported.passed != gLatest.passed ? gLatest.passed : VALUE_NO_CHANGE;
			
			gReported.copy(gLatest);
			gUpdateState = UPDATE_CLEAR;
			
			return delta;
		}
	}
	
	/**
	 * Callers hold gStatusLock.
	 */
	private static void signal() {
		if (gUpdateState == UPDATE_CLEAR) {
			if (gMonitor == null) {
				gUpdateState = UPDATE_WAITING;
			} else {
				UnityPlayer.UnitySendMessage(gMonitor, "AgeGateUpdate", "");
				gUpdateState = UPDATE_SIGNALLED;
			}
		}
	}


	private static class Status {
		int passed;
		
		Status() {
			passed = VALUE_NO_CHANGE;
		}
		
		void copy(Status status) {
			this.passed = status.passed;
		}
	}
}

/*
 * Tracks a rewarded session's accumulated points and elapsed time through a STOPPED, RUNNING,
 * PAUSED state machine. startOrResume or startForFirstRun records a start time, and pause adds the
 * wall-clock time since then to sessionTime. end adds the awarded points, clears sessionTime and
 * returns to STOPPED. The enum methods assert that each transition is legal and return the next
 * state, while the public methods return false instead for a start while RUNNING or a pause while
 * not RUNNING.
 */
package com.cybeto.sdk.advertiser;

import com.cybeto.sdk.common.util.Assert;
import com.cybeto.sdk.common.util.Logger;

final class RewardedSession {

    private static final String TAG = RewardedSession.class.getName();

    /**
     * Points summed over every end call, kept non-negative by the asserts in the constructor and
     * in end.
     */
    private int totalPoints;

    private long startTime;

    /**
     * Milliseconds added by pause since the last end. It is current only while not RUNNING, which
     * is why getSessionTime asserts that.
     */
    private long sessionTime;

    private State state = State.STOPPED;

    private boolean firstRun = false;

    private enum State {
        STOPPED, RUNNING, PAUSED;

        public State startOrResume() {
            Assert.state(this == STOPPED || this == PAUSED, "Must be " + STOPPED + " or " + PAUSED);
            return RUNNING;
        }

        public State startForFirstRun() {
            Assert.state(this == STOPPED, "Must be " + STOPPED);
            return RUNNING;
        }

        public State pause() {
            Assert.state(this == RUNNING, "Must be " + RUNNING);
            return PAUSED;
        }

        public State end() {
            Assert.state(this == RUNNING || this == PAUSED, "Must be " + RUNNING + " or " + PAUSED);
            return STOPPED;
        }
    }

    public RewardedSession() {
        super();
    }

    /**
     * Restores a session from saved totals; the new instance starts STOPPED whatever the saved
     * values are.
     */
    public RewardedSession(int totalPoints, long sessionTime, boolean firstRun) {
        Assert.isTrue(totalPoints >= 0, "totalPoints must be >= 0");
        Assert.isTrue(sessionTime >= 0, "sessionTime must be >= 0");
        this.totalPoints = totalPoints;
        this.sessionTime = sessionTime;
        this.firstRun = firstRun;
    }

    /**
     * Copies the totals and elapsed time but not the state or firstRun, so the copy is STOPPED and
     * not in a first run.
     */
    public RewardedSession(RewardedSession session) {
        this(session.getTotalPoints(), session.getSessionTime(), false);
    }

    public boolean startOrResume() {
        if (state == State.RUNNING) {
            return false;
        }
        state = state.startOrResume();
        startTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Only legal from STOPPED: from PAUSED the guard passes, but the enum assertion fails.
     */
    public boolean startForFirstRun() {
        if (state == State.RUNNING) {
            return false;
        }
        firstRun = true;
        state = state.startForFirstRun();
        startTime = System.currentTimeMillis();
        return true;
    }

    public boolean pause() {
        if (state != State.RUNNING) {
            return false;
        }
        state = state.pause();
        // For example, startTime 1000 and a current time of 4000 give a delta of 3000, which is
        // added to sessionTime. A negative delta means the clock was set back, and that time is
        // not added.
        long delta = System.currentTimeMillis() - startTime;
        if (delta < 0) {
            Logger.debug(TAG, "Local time has been changed to back");
            return false;
        } else {
            sessionTime += delta;
        }
        return true;
    }

    /**
     * Only pause adds elapsed time, so the time since the last start is not counted when ending
     * from RUNNING, and sessionTime is cleared either way. For example, totalPoints 100 with
     * points 50 gives 150.
     */
    public void end(int points) throws RewardedSessionException {
        Assert.isTrue(points >= 0, "points must be >= 0");
        if (state == State.STOPPED) {
            // The message depends on whether the stored session time is zero. getSessionTime does
            // not assert here because the state is STOPPED.
            throw new RewardedSessionException(getSessionTime() == 0 ? "Cannot end non-started session"
                    : "Cannot end already ended session");
        }
        totalPoints += points;
        sessionTime = 0;
        state = state.end();
        firstRun = false;
    }

    public boolean isInProgress() {
        return state != State.STOPPED;
    }

    public boolean inFirstRun() {
        return firstRun;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public long getSessionTime() {
        Assert.state(state != State.RUNNING, "Session must be paused or ended");
        return sessionTime;
    }

    @Override
    public String toString() {
        return "RewardedSession [totalPoints=" + totalPoints + ", startTime=" + startTime + ", sessionTime=" + sessionTime
                + ", state=" + state + ", firstRun=" + firstRun + "]";
    }

}

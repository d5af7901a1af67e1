package com.ixtenix.o7sdk;

import android.app.Activity;

import com.ixtenix.ads.events.DefaultEventLogger;
import com.ixtenix.funnetworks.tracker.EventTrackerCommonEvents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Outfit7 custom events class
 */
public class O7Events {

    private final DefaultEventLogger eventTracker;

    public O7Events(Activity activity) {
        eventTracker = new DefaultEventLogger(activity);
    }

    /**
     * Logs an event.
     * Parameters may be null.
     *
     * @param action    Action - string
     * @param label     label - string
     * @param p1        custom parameter 1 - string
     * @param p2        custom parameter 2 - string
     * @param p3        custom parameter 3 - long number
     * @param p4        custom parameter 4 - long number
     * @param p5        custom parameter 5 - string
     * @param data      custom data
     * @param result    result value - a long number
     */
    public void addEvent(String action, String label, String p1, String p2, Long p3, Long p4, String p5, String data, Long result){

        // Parameters are passed as flat key/value pairs; null ones are left out, e.g. result 5 and
        // p1 "a" give ["res","5","p1","a"].
        List<String> list = new ArrayList<>();
        if(result != null) list.addAll(Arrays.asList("res", String.valueOf(result)));
        if(p1 != null)     list.addAll(Arrays.asList("p1", p1));
        if(p2 != null)     list.addAll(Arrays.asList("p2", p2));
        if(p3 != null)     list.addAll(Arrays.asList("p3", String.valueOf(p3)));
        if(p4 != null)     list.addAll(Arrays.asList("p4", String.valueOf(p4)));
        if(p5 != null)     list.addAll(Arrays.asList("p5", p5));
        if(data != null)   list.addAll(Arrays.asList("data", data));

        // The label is passed first and the action second to logEvent.
        eventTracker.logEvent(label, action, list.toArray(new String[list.size()]));
    }

    /**
     * Logs an event.
     * Parameters may be null.
     *
     * @param action    Action - string
     * @param label     label - string
     * @param p1        custom parameter 1 - string
     * @param p2        custom parameter 2 - string
     * @param p3        custom parameter 3 - long number
     * @param p4        custom parameter 4 - long number
     * @param p5        custom parameter 5 - string
     * @param data      custom data
     * @param result    result value - a long number
     * @param doNotSplitByMinute true if event should not be split by minute. Otherwise false
     */
    public void addEvent(String action, String label, String p1, String p2, Long p3, Long p4, String p5, String data, Long result, boolean doNotSplitByMinute){

        List<String> list = new ArrayList<>();
        if(result != null) list.addAll(Arrays.asList("res", String.valueOf(result)));
        if(p1 != null)     list.addAll(Arrays.asList("p1", p1));
        if(p2 != null)     list.addAll(Arrays.asList("p2", p2));
        if(p3 != null)     list.addAll(Arrays.asList("p3", String.valueOf(p3)));
        if(p4 != null)     list.addAll(Arrays.asList("p4", String.valueOf(p4)));
        if(p5 != null)     list.addAll(Arrays.asList("p5", p5));
        if(data != null)   list.addAll(Arrays.asList("data", data));

        // The flag is inverted: doNotSplitByMinute true passes false to the logger.
        eventTracker.logEvent(label, action, !doNotSplitByMinute, list.toArray(new String[list.size()]));
    }

    /**
     * Logs an event and publishes the logged events.
     * Parameters may be null.
     *
     * @param action    Action - string
     * @param label     label - string
     * @param p1        custom parameter 1 - string
     * @param p2        custom parameter 2 - string
     * @param p3        custom parameter 3 - long number
     * @param p4        custom parameter 4 - long number
     * @param p5        custom parameter 5 - string
     * @param data      custom data
     * @param result    result value - a long number
     * @param doNotSplitByMinute true if event should not be split by minute. Otherwise false
     */
    public void addAndSendEvent(String action, String label, String p1, String p2, Long p3, Long p4, String p5, String data, Long result, boolean doNotSplitByMinute){

        List<String> list = new ArrayList<>();
        if(result != null) list.addAll(Arrays.asList("res", String.valueOf(result)));
        if(p1 != null)     list.addAll(Arrays.asList("p1", p1));
        if(p2 != null)     list.addAll(Arrays.asList("p2", p2));
        if(p3 != null)     list.addAll(Arrays.asList("p3", String.valueOf(p3)));
        if(p4 != null)     list.addAll(Arrays.asList("p4", String.valueOf(p4)));
        if(p5 != null)     list.addAll(Arrays.asList("p5", p5));
        if(data != null)   list.addAll(Arrays.asList("data", data));

        eventTracker.logEvent(label, action, !doNotSplitByMinute, list.toArray(new String[list.size()]));
        // Publishes right away instead of waiting for the logger's own batching.
        eventTracker.publishEvents(true, true);
    }

    /**
     * Logs a purchase event and publishes the logged events.
     *
     * @param currency        Price currency code
     * @param transactionId   Transaction id
     * @param productId       Product id
     * @param price           Price
     * @param quantity        Purchase quantity
     */
    public void addEventInAppPurchase(String currency, String transactionId, String productId, int price, int quantity){
        // Price and quantity are sent as strings in p3 and p4, and the transaction id in p5.
        eventTracker.logEvent(EventTrackerCommonEvents.eventIap, "p1", productId, "p2", currency, "p3", String.valueOf(price), "p4", String.valueOf(quantity), "p5", transactionId);
        eventTracker.publishEvents(true, true);
    }

    /**
     * Logs achievement completed event
     *
     * @param achievement   Achievement name or id
     */
    public void addEventAchievementComplete(String achievement){
        eventTracker.logEvent( "achievements-won", "game-features", "p2", achievement);
    }

    /**
     * Logs a screen enter event for the selected content.
     *
     * @param contentName   Name of the content
     */
    public void addEventSelectContent(String contentName){
        eventTracker.logEvent("screen-enter", "screen", "p2", contentName);
    }

    /**
     * Logs tutorial start event.
     *
     * @param tutorialId ID of the tutorial.
     */
    public void addEventTutorialBegin(String tutorialId) {
        // The tutorial id is used as the event name; p1 tells start from complete.
        eventTracker.logEvent(tutorialId, "tutorial", "p1", "start");
    }

    /**
     * Logs tutorial complete event.
     *
     * @param tutorialId ID of the tutorial.
     */
    public void addEventTutorialComplete(String tutorialId) {
        eventTracker.logEvent(tutorialId, "tutorial", "p1", "complete");
    }

    /**
     * Logs level up event
     *
     * @param level a string containing the achieved level
     */
    public void addEventLevelUp(String level) {
        eventTracker.logEvent("level-up", "gc", "p2", level);
    }

    /**
     * Logs level complete event
     *
     * @param level a string containing the completed level
     */
    public void addEventLevelComplete(String level) {
        eventTracker.logEvent("level-complete", "gc", "p2", level);
    }

    /**
     * Logs earn virtual currency event.
     * Ledger stands for the store that the currency is earned to. For example
     * LedgerGold.
     * Transaction refers to the transaction id for this earning.
     * Amount is the amount of virtual credit earned.
     * Balance is the balance of the ledger.
     *
     * @param ledger is a string containing the gold ledger id
     * @param transaction is a string containing the transaction id
     * @param amount is the amount of credits earned
     * @param balance is the ledger's balance
     */
    public void addEventEarnCurrency(String ledger, String transaction,
            int amount, int balance) {
        // The transaction id is used as the event name, with the ledger in p1 and amount and
        // balance as strings in p3 and p4.
        eventTracker.logEvent(transaction, "gc-earn", "p1", ledger, 
                "p3", Integer.toString(amount), "p4", Integer.toString(balance));
    }

    /**
     * Logs spend virtual currency event.
     * Ledger stands for the store that the currency is spent from.
     * (Ex. LedgerGold)
     * Transaction refers to the transaction id for this spending.
     * Amount is the amount of virtual credit spent.
     * Balance is the balance of the ledger.
     *
     * @param ledger is a string containing the gold ledger id
     * @param transaction is a string containing the transaction id
     * @param amount is the amount of credits spent
     * @param balance is the ledger's balance
     */
    public void addEventSpendCurrency(String ledger, String transaction, int amount, int balance) {
        eventTracker.logEvent(transaction, "gc-spend", "p1", ledger, 
                "p3", Integer.toString(amount), "p4", Integer.toString(balance));
    }

    /**
     * Returns the default event tracker
     *
     * @return the event logger used by this class
     */
    public DefaultEventLogger getEventTracker(){
        return eventTracker;
    }
}

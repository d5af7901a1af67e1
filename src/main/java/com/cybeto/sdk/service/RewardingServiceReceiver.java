package com.cybeto.sdk.service;

import com.cybeto.sdk.publisher.RewardReceiver;

/**
 * The receiver that re-engage alarms scheduled before RewardReceiver named; it handles them the
 * same way.
 */
public class RewardingServiceReceiver extends RewardReceiver {
}

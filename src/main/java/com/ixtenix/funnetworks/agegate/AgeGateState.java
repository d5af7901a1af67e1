package com.ixtenix.funnetworks.agegate;

/**
 * The user's age gate answer: not given yet, old enough, or too young.
 */
public enum AgeGateState {
    /**
     * getAgeGateState also gives PASSED for a user with no answer where the grid needs no age
     * screen.
     */
    AGE_GATE_NOT_ANSWERED, AGE_GATE_PASSED, AGE_GATE_FAILED
}

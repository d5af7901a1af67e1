package com.ixtenix.talkingfriends.exceptions;

/**
 * An ad provider for users over 13 is set up while the age gate has not been passed.
 */
public class AgeGateNotPassedException extends RuntimeException {

    public AgeGateNotPassedException(Object adProvider) {
        // The provider is named through its toString.
        super("Age gate not passed for " + adProvider);
    }
}

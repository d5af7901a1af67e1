package com.ixtenix.talkingfriends.exceptions;

/**
 * An ad provider has no ad unit id to request ads with.
 */
public class MissingAdProviderIdException extends RuntimeException {

    public MissingAdProviderIdException(Object adProvider) {
        // The provider is named through its toString.
        super("No ad unit id for " + adProvider);
    }
}

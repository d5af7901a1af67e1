package com.dralatec.traceback;

/** Stand-in for the Dralatec tracker SDK's listener of the ads it sees shown and closed. */
public interface AdListener {

    void adDisplayed(String adNetwork, Advertising.AdType type);

    void adClosed(String adNetwork, Advertising.AdType type);
}

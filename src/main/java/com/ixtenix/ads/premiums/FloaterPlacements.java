package com.ixtenix.ads.premiums;

/**
 * The floater's ad units: the general one, the one for users over 13 and the test one.
 */
public class FloaterPlacements {
    public static final String premInterstitialUnitID = "o7-floater";
    /**
     * The over-13 unit's id is the general one plus "-13plus".
     */
    public static final String premInterstitialUnitID13Plus = "o7-floater-13plus";
    public static final String testPremInterstitialUnitID = "agltb3B1Yi1pbmNyDQsSBFNpdGUYqZjNFgw";
}

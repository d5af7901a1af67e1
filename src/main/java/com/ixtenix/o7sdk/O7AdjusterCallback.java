package com.ixtenix.o7sdk;

/**
 * Receives the result of an adjust request as one of AdjusterResult plus a message.
 */
public interface O7AdjusterCallback {

	void adjusterResponse(AdjusterResult responseType, String responseMessage);

	enum AdjusterResult {
		REDEEM_SUCCESS,  			 	// Adjust request success
		FAIL_TIME_OUT,		            // Un-reachable server
		FAIL_WRONG_SIGNATURE, 			// Signature error in request
		FAIL_MISSING_PARAM,             // Missing parameters
		FAIL_OTHERS,  					// Other failures

        ALL_ADJUSTED,                   // No new adjustments
        REQUIRE_ADJUST,                 // New adjustment required
        FAIL_USER_NOT_EXIST             // User does not exist on server
	}
    
}

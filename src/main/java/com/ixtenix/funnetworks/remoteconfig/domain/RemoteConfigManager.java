package com.ixtenix.funnetworks.remoteconfig.domain;

/**
 * Hears each grid response; nothing in the app reads a remote configuration from it.
 */
public class RemoteConfigManager {

	public void processNetworkResponse(String response) {
	}
}

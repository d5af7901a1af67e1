package com.ixtenix.ads.configuration;

/**
 * Floater settings.
 */
public class FloaterConfig extends BaseConfig {
}

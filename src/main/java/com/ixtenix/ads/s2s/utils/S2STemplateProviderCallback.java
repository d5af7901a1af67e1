package com.ixtenix.ads.s2s.utils;

/**
 * Receives the template's content (null when it could not be had).
 */
public interface S2STemplateProviderCallback {

    /**
     * The content is null on failure, so check it before use.
     */
    void provideTemplateContent(String content);
}

package com.ixtenix.ads.models;

/**
 * How a grid provider is integrated: an SDK adapter named by its id, or a server-to-server
 * template.
 */
public class AdProviderGridDetails {

    /**
     * The constant names are the lowercase values the grid's "iT" sends, as valueOf needs them.
     */
    public enum IntegrationType {
        sdk,
        s2s
    }

    /**
     * Used when the entry has no "d" block.
     */
    public IntegrationType integrationType = IntegrationType.sdk;
    public IntegrationData integrationData = new IntegrationData();

    public static class IntegrationData {
        /** The registered adapter's id ("pI"). */
        public String sdkId;
        /** The S2S template's name ("tN"). */
        public String templateName;
    }
}

/*
 * Holds the fields of one tracking event. All fields are set at once by the constructor and cannot
 * change afterwards, except the sequence number, which is assigned later through its setter.
 * String fields may hold null, since the constructor checks nothing, while the primitive ones
 * always have a value. Getters hand each field back unchanged, and toString shows only a few of
 * them for logging.
 */
package com.cybeto.sdk.common.event;

/**
 * One tracking event as stored in the trackingevent table and posted to the events endpoint.
 */
public class TrackingEvent {

    /**
     * A boxed Long, so it stays null until setSequenceNumber is called; toString then prints
     * "null".
     */
    private Long sequenceNumber;
    private final int network;
    private final boolean rooted;
    private final long timestamp;
    private final String groupId;
    private final String type;
    private final String platform;
    private final String advertisingId;
    private final String publisherId;
    private final String advertiserId;
    private final String parameter5;
    private final String data;
    private final String reportingId;
    private final String appId;
    private final String appVersion;
    private final String lv;
    private final String osv;
    private final String dm;
    private final String parameter1;
    private final String parameter2;
    /**
     * parameter3 and parameter4 are primitive longs, so they cannot be absent; a caller without a
     * value must pass some number.
     */
    private final long parameter3;
    private final long parameter4;
    private final String parameter6;
    private final String servingId;
    private final long campaignId;
    private final int lo;
    private final int lu;
    private final int lx;
    private final int ly;
    private final String adunitId;
    private final String pt;

    /**
     * The 30 arguments are positional and many are Strings, so the compiler will not catch two
     * Strings swapped by mistake; callers must follow this exact order. Note that parameter5 comes
     * between advertiserId and data, and parameter6 after parameter4, not in numeric order. Four
     * int arguments, lo, lu, lx and ly, also sit side by side, and two long ones, parameter3 and
     * parameter4, likewise, so the same care applies to them.
     */
    public TrackingEvent(int network, boolean rooted, long timestamp, String groupId, String type, String platform, String advertisingId, String publisherId, String advertiserId, String parameter5, String data, String reportingId, String appId, String appVersion, String lv, String osv, String dm, String parameter1, String parameter2, long parameter3, long parameter4, String parameter6, String servingId, long campaignId, int lo, int lu, int lx, int ly, String adunitId, String pt) {
        this.network = network;
        this.rooted = rooted;
        this.timestamp = timestamp;
        this.groupId = groupId;
        this.type = type;
        this.platform = platform;
        this.advertisingId = advertisingId;
        this.publisherId = publisherId;
        this.advertiserId = advertiserId;
        this.parameter5 = parameter5;
        this.data = data;
        this.reportingId = reportingId;
        this.appId = appId;
        this.appVersion = appVersion;
        this.lv = lv;
        this.osv = osv;
        this.dm = dm;
        this.parameter1 = parameter1;
        this.parameter2 = parameter2;
        this.parameter3 = parameter3;
        this.parameter4 = parameter4;
        this.parameter6 = parameter6;
        this.servingId = servingId;
        this.campaignId = campaignId;
        this.lo = lo;
        this.lu = lu;
        this.lx = lx;
        this.ly = ly;
        this.adunitId = adunitId;
        this.pt = pt;
    }

    public Long getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * The only setter, so the same event can be built first and numbered later; a null clears the
     * number again.
     */
    public void setSequenceNumber(Long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public int getNetwork() {
        return network;
    }

    public boolean isRooted() {
        return rooted;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getType() {
        return type;
    }

    public String getPlatform() {
        return platform;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public String getAdvertiserId() {
        return advertiserId;
    }

    public String getParameter5() {
        return parameter5;
    }

    public String getData() {
        return data;
    }

    public String getReportingId() {
        return reportingId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getLv() {
        return lv;
    }

    public String getOsv() {
        return osv;
    }

    public String getDm() {
        return dm;
    }

    public String getParameter1() {
        return parameter1;
    }

    public String getParameter2() {
        return parameter2;
    }

    public long getParameter3() {
        return parameter3;
    }

    public long getParameter4() {
        return parameter4;
    }

    public String getParameter6() {
        return parameter6;
    }

    public String getServingId() {
        return servingId;
    }

    public long getCampaignId() {
        return campaignId;
    }

    public int getLo() {
        return lo;
    }

    public int getLu() {
        return lu;
    }

    public int getLx() {
        return lx;
    }

    public int getLy() {
        return ly;
    }

    public String getAdunitId() {
        return adunitId;
    }

    public String getPt() {
        return pt;
    }

    @Override
    public String toString() {
        // Only the sequence number, group id, type and advertiser id appear, so two events
        // differing in other fields print alike.
        return "TrackingEvent[" + sequenceNumber + ", " + groupId + ", " + type + ", " + advertiserId + "]";
    }
}

/*
 * Builds a nested JSON ad request from device, app and ad-view data read through the
 * SdkController, then overlays values the host supplies as ampersand-separated key=value query
 * strings. buildRequest is the single entry point. It first parses the updated query string and
 * the ad-params query string into two lists. It then assembles the imp, app, device, user and ext
 * sections, writing defaults first and letting addCategoryParams replace them with values that
 * findQsParam looks up, where the updated list wins. Array fields go through putStringArray and
 * putIntArray, which append to any array already under the key. Each section has its own try
 * block, so a failing section is left out and the rest is still returned, while a failed
 * query-string parse makes buildRequest return null.
 */
package com.calrefen.android.sdk;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-request state lives on the instance: each buildRequest call replaces both parsed lists and
 * overwrites playerViewport. A lookup therefore sees only the pairs of the request being built.
 * The class is package-private and final, so only code in this package creates or uses it.
 */
final class JSONFramer
{
    /**
     * Shared logger singleton used for section error messages and one debug message; the
     * exceptions themselves are also printed with printStackTrace.
     */
    private Logger2 logger = Logger2.getInstance();

    /**
     * Pairs parsed from the ad-params query string. findQsParam reads it only when updatedQsParams
     * has no match. It starts empty from the constructor and is set to null if parsing throws.
     */
    private List<QSParams> qsParams = null;
    /**
     * Pairs parsed from the app interface's updated query string; they win over qsParams for the
     * same key. The field stays null until the first buildRequest, and findQsParam skips a null
     * list.
     */
    private List<QSParams> updatedQsParams = null;
    /**
     * Source of everything the request reports: platform values through bsp, ad params, the device
     * manager, the app interface and config info.
     */
    private SdkController context = null;
    
    /**
     * Viewport string built in the player section and written into ext.player.ytp. It is rebuilt
     * on each call but stays on the instance afterwards.
     */
    private String playerViewport = "";

    /**
     * Only stores the controller and creates an empty base list; no query string is parsed until
     * buildRequest runs.
     */
    public JSONFramer(SdkController context)
    {
        qsParams = new ArrayList<QSParams>(0);
        this.context = context;
    }
    
    /**
     * Returns the assembled request, or null if creating the top-level object or parsing either
     * query string throws. isPreFetch only changes ext.sdk.pre_fetch, and eAdType only changes
     * imp.video.startdelay. Failures inside a section are printed and that section is omitted, so
     * a non-null result can still lack app, device, user or ext.
     */
    public final JSONObject buildRequest(YuMeAdBlockType eAdType, boolean isPreFetch)
    {
        JSONObject outParams = null;;

        try
        {
            outParams = new JSONObject();

            // Create QS params list
            qsParams = new ArrayList<QSParams>();
            // Both lists are recreated on every call before parsing, so pairs from an earlier
            // request cannot leak into this one's lookups.
            updatedQsParams = new ArrayList<QSParams>();
            // Both lists must be filled before any addCategoryParams call below, since every
            // override is read from them. Either parser nulls its list and rethrows on failure,
            // which reaches the outermost catch and makes this method return null.
            parseUpdatedQsParams();
            parseQsParams();

            // Build Request
            outParams.put("id", "NA");

            // The imp array always holds exactly one entry, with instl set to 1. addVideoParams
            // swallows its own exceptions, so imp is still added when its video object could not
            // be built.
            JSONArray imp_jArray = new JSONArray();
            JSONObject imp_jObj = new JSONObject();
            imp_jObj.put("id","NA");
            imp_jObj.put("instl",1);
            addVideoParams(imp_jObj, eAdType);
            imp_jArray.put(imp_jObj);
            outParams.put("imp", imp_jArray);

            // Build App Params
            try 
            {
                JSONObject app_jObj = new JSONObject();
                app_jObj.put("id", "NA");
                app_jObj.put("bundle", "");
                app_jObj.put("name", context.bsp.YuMeBSP_GetAppName());

                // If getAdParams returns null, reading domainId throws; the app catch prints it
                // and the whole app object is left out of the request.
                YuMeAdParams setAdParams = context.getAdParams();
                
                app_jObj.put("domain", setAdParams.domainId);
                app_jObj.put("ver", context.bsp.YuMeBSP_GetAppVersion());

                // Build Content Params
                try 
                {
                    // Content defaults are written first and then replaced by the Content
                    // category; for example, a pair title=Intro turns title from empty to Intro.
                    JSONObject content_jObj = new JSONObject();
                    content_jObj.put("id", "NA");
                    content_jObj.put("title", "");
                    addCategoryParams(content_jObj, JSONAppParamsCategory.YuMeJSONAppParamsCategoryContent);

                    // ad_break and duration default to 0. The ContentExtn category rewrites both,
                    // again using 0 when a pair is absent or not an integer.
                    JSONObject content_ext = new JSONObject();
                    content_ext.put("guid", "");
                    content_ext.put("ad_break", 0);
                    content_ext.put("duration", 0);

                    // Tags Array
                    putStringArray(content_ext, "tags", "");

                    // Content Categories
                    putStringArray(content_ext, "categories", "");
                    // Must run after the two putStringArray calls above: they create empty tags
                    // and categories arrays, and this call appends the parsed items to those same
                    // arrays, so tags=a,b yields ["a","b"].
                    addCategoryParams(content_ext, JSONAppParamsCategory.YuMeJSONAppParamsCategoryContentExtn);

                    content_jObj.put("ext", content_ext);
                    app_jObj.put("content", content_jObj);
                }
                catch (JSONException jEx)
                {
                    // A content failure only drops the content object; the app object still gets
                    // its ext and is added.
                    jEx.printStackTrace();
                    logger.error("Exception appending Content Params to JSON Object.");
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                // Build App Params - Extension
                JSONObject app_ext = new JSONObject();
                // appInForeground is reported as true on every request.
                app_ext.put("appInForeground", true);
                app_jObj.put("ext", app_ext);

                outParams.put("app", app_jObj);
            }
            catch (JSONException jEx)
            {
                jEx.printStackTrace();
                logger.error("Exception appending App Params to JSON Object.");
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // Build Device Params
            try
            {
                context.getDeviceManager().getStorageInfo();
                // Device and connection info are read here for the top-level device fields and
                // read again inside the ext block below.
                YuMeDeviceInfo deviceInfo = context.getDeviceManager().getDeviceInfo();
                ConnectionInfo connectionInfo = context.getDeviceManager().getConnectionInfo();

                JSONObject device_jObj = new JSONObject();

                // Fill Do Not Track params
                if (context.bsp.YuMeBSP_GetIsLimitAdTrackingEnabledFlag().equalsIgnoreCase("true"))
                {
                    // dnt mirrors the limit-ad-tracking flag string: "true" in any letter case
                    // gives 1, and any other value gives 0.
                    device_jObj.put("dnt", 1);
                }
                else
                {
                    device_jObj.put("dnt", 0);
                }

                device_jObj.put("ua", context.bsp.YuMeBSP_GetUserAgent());
                // ip starts empty and is replaced by the Device category, which runs at the end of
                // this block after ext has been attached.
                device_jObj.put("ip","");

                try
                {
                    // Geo defaults are zero coordinates and type 1. The DeviceGeo category
                    // overwrites the coordinates, country, city and zip, and can only raise type
                    // to 3.
                    JSONObject geo_jObj = new JSONObject();
                    geo_jObj.put("lat", 0.00d);
                    geo_jObj.put("lon", 0.00d);
                    geo_jObj.put("country", "");
                    geo_jObj.put("city", "");
                    geo_jObj.put("zip", "");
                    geo_jObj.put("type", 1);
                    addCategoryParams(geo_jObj, JSONAppParamsCategory.YuMeJSONAppParamsCategoryDeviceGeo);

                    JSONObject geo_ext = new JSONObject();
                    Calendar myCal =  Calendar.getInstance(); 
                    // Both strings come from the same Calendar instant, using the default locale
                    // and time zone. "HH:mm:ss Z" gives 24-hour time plus a numeric offset such as
                    // +0530, and the second pattern gives month/day/year.
                    SimpleDateFormat lt = new SimpleDateFormat("HH:mm:ss Z"); 
                    geo_ext.put("local_time", lt.format(myCal.getTime()));
                    lt = new SimpleDateFormat("MM/dd/yyyy");
                    geo_ext.put("local_date", lt.format(myCal.getTime()));
                    geo_ext.put("state", "");
                    addCategoryParams(geo_ext, JSONAppParamsCategory.YuMeJSONAppParamsCategoryDeviceGeoExtn);
                    geo_jObj.put("ext", geo_ext);

                    device_jObj.put("geo", geo_jObj);
                }
                catch (JSONException jEx)
                {
                    // A geo failure only omits geo; the device object continues with make, model
                    // and the remaining fields.
                    jEx.printStackTrace();
                    logger.error("Exception appending Device Geo Params to JSON Object.");
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                device_jObj.put("make", deviceInfo.make);
                device_jObj.put("model", deviceInfo.model);
                device_jObj.put("os", deviceInfo.osPlatform);
                device_jObj.put("osv", deviceInfo.swVersion);
                device_jObj.put("js", 1);
                // connectiontype is the connection enum's ordinal position, while
                // ext.connection.type below carries the constant's name.
                device_jObj.put("connectiontype", connectionInfo.type.ordinal());

                // devicetype is 3 for a device typed TELEVISION and 1 for every other device type.
                if (context.getDeviceManager().getDeviceInfo().eType == YuMeDeviceType.TELEVISION)
                {
                    device_jObj.put("devicetype",3);
                }
                else
                {
                    device_jObj.put("devicetype",1);
                }

                device_jObj.put("flashver","");
                device_jObj.put("ifa", context.bsp.YuMeBSP_GetAdvertisingId());

                // Device Ext Params
                JSONObject device_jObj_ext = null;
                try
                {
                    StorageInfo storageInfo = context.getDeviceManager().getStorageInfo();
                    deviceInfo = context.getDeviceManager().getDeviceInfo();
                    connectionInfo = context.getDeviceManager().getConnectionInfo();

                    device_jObj_ext = new JSONObject();
                    // Hardware
                    JSONObject hardware_jObj = new JSONObject();
                    hardware_jObj.put("hardware_version", deviceInfo.hwVersion);
                    hardware_jObj.put("cpu_usage", 0);
                    hardware_jObj.put("supports_32bit_processes", true);
                    hardware_jObj.put("supports_64bit_processes", true);
                    
                    // storageInfo may be null; in that case storage_quota_in_mb is an empty string
                    // instead of a number.
                    if (storageInfo != null)
                    {
                        // Sent as text; for example, 512.5 becomes "512.5".
                        hardware_jObj.put("storage_quota_in_mb", Float.toString(storageInfo.freeStorage));
                    }
                    else
                    {
                        hardware_jObj.put("storage_quota_in_mb", "");
                    }
                    
                    JSONObject hardware_accellerometer_jObj = new JSONObject();
                    hardware_accellerometer_jObj.put("xaxis", 0);
                    hardware_accellerometer_jObj.put("yaxis", 0);
                    hardware_accellerometer_jObj.put("zaxis", 0);
                    // The zero axis defaults are replaced by the Accelerometer category only when
                    // all three axes parse as integers.
                    addCategoryParams(hardware_accellerometer_jObj, JSONAppParamsCategory.YuMeJSONAppParamsCategoryAccelerometer);

                    hardware_jObj.put("accelerometer", hardware_accellerometer_jObj);
                    hardware_jObj.put("proximity_sensor", false);
                    // The integer battery level is sent as a string, for example 80 becomes "80".
                    hardware_jObj.put("battery_status", Integer.toString(context.bsp.YuMeBSP_GetBatteryLevel()));
                    hardware_jObj.put("current_device", deviceInfo.model);
                    hardware_jObj.put("magnetic_field", false);
                    hardware_jObj.put("gps", true);
                    hardware_jObj.put("gyroscope", true);
                    hardware_jObj.put("system_volume", context.bsp.YuMeBSP_GetDeviceVolume());
                    hardware_jObj.put("ram_size", context.bsp.YuMeBSP_GetTotalRAMSizeMB());
                    hardware_jObj.put("disk_usage", "");

                    // Display Params
                    JSONObject hardware_display_jObj = new JSONObject();
                    hardware_display_jObj.put("touch_screen_type", "capacitive");
                    hardware_display_jObj.put("screen_dpi", deviceInfo.displayDpi);
                    hardware_display_jObj.put("screen_height", deviceInfo.displayHeight);
                    hardware_display_jObj.put("screen_width", deviceInfo.displayWidth);
                    hardware_display_jObj.put("viewport", "");

                    hardware_jObj.put("display", hardware_display_jObj);
                    device_jObj_ext.put("hardware", hardware_jObj);

                    // Connection Params
                    JSONObject connection_jObj = new JSONObject();
                    // Uses the enum constant's name here, unlike the top-level connectiontype,
                    // which uses its ordinal.
                    connection_jObj.put("type", connectionInfo.type.toString());
                    // Bandwidth is converted to a decimal string before it is stored.
                    connection_jObj.put("bandwidth", Integer.toString(connectionInfo.bandwidth));
                    connection_jObj.put("service_provider", deviceInfo.serviceProvider);

                    device_jObj_ext.put("connection", connection_jObj);

                    device_jObj_ext.put("ifasha1", context.bsp.YuMeBSP_GetSHA1AdvertisingId());
                    device_jObj_ext.put("ifamd5", context.bsp.YuMeBSP_GetMD5AdvertisingId());
                    device_jObj_ext.put("yume_user_agent", context.bsp.YuMeBSP_GetYuMeUserAgent());
                    device_jObj_ext.put("uuid",deviceInfo.uuid);
                    device_jObj_ext.put("height", deviceInfo.displayHeight);
                    device_jObj_ext.put("width", deviceInfo.displayWidth);
                    device_jObj_ext.put("child_frame", "");
                    device_jObj_ext.put("pixel_aspect_ratio", "");
                    device_jObj_ext.put("embed_auto_detect",false);
                    putStringArray(device_jObj_ext, "installed_browsers", "");
                    // This empty default is replaced later in the block by the DeviceExtn
                    // category.
                    device_jObj_ext.put("embedded_in", "");
                    try 
                    {
                        // Locale.toString joins language and country with an underscore, for
                        // example en_US. If this block throws, both language fields fall back to
                        // empty values and the rest of ext is still built.
                        device_jObj_ext.put("system_language", Locale.getDefault().toString());
                        putStringArray(device_jObj_ext, "preferred_languages", Locale.getDefault().toString());
                    } 
                    catch (Exception e) 
                    {
                        device_jObj_ext.put("system_language", "");
                        putStringArray(device_jObj_ext, "preferred_languages", "");
                    }
                    device_jObj_ext.put("local_file_read_disable", "");

                    device_jObj_ext.put("windowless_disabled", false);
                    device_jObj_ext.put("character_encoding", "UTF-16");
                    device_jObj_ext.put("bits_per_pixel", 32);

                    JSONObject browser_jObj = new JSONObject();
                    browser_jObj.put("browser_home_page", "");
                    browser_jObj.put("browser_height",0);
                    browser_jObj.put("browser_width", 0);
                    browser_jObj.put("browser_version", "");
                    browser_jObj.put("browser_vendor", "");
                    browser_jObj.put("web_engine", "");
                    browser_jObj.put("cookie_life", "");
                    browser_jObj.put("cookie_value", "");
                    browser_jObj.put("cookie_enabled", true);
                    browser_jObj.put("javascript_version", "");
                    device_jObj_ext.put("browser", browser_jObj);
                    device_jObj_ext.put("product_sub", "");

                    putStringArray(device_jObj_ext, "plugins", "");
                    device_jObj_ext.put("platform", deviceInfo.osPlatform);
                    // Split on commas into three separate array entries, in the order given.
                    putStringArray(device_jObj_ext, "hypertext_protocols", "https,http,ftp");
                    device_jObj_ext.put("network_status", true);
                    device_jObj_ext.put("network_name", "");
                    device_jObj_ext.put("has_tls", true);

                    // Ad Tracking Params
                    JSONObject adTracking_jObj = new JSONObject();
                    adTracking_jObj.put("id", context.bsp.YuMeBSP_GetAdvertisingId());
                    adTracking_jObj.put("type", context.bsp.YuMeBSP_GetAdvertisingIdType());
                    // limit carries the raw flag string, whereas the top-level dnt converts the
                    // same flag to 1 or 0.
                    adTracking_jObj.put("limit", context.bsp.YuMeBSP_GetIsLimitAdTrackingEnabledFlag());
                    device_jObj_ext.put("ad_tracking", adTracking_jObj);

                    addCategoryParams(device_jObj_ext, JSONAppParamsCategory.YuMeJSONAppParamsCategoryDeviceExtn);

                    device_jObj.put("ext", device_jObj_ext);
                }
                catch (JSONException jEx)
                {
                    jEx.printStackTrace();
                    logger.error("Exception appending Device Ext Params to JSON Object.");
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                // Applied after ext has been attached, so a failure inside the ext block has
                // already been swallowed and device is still added, possibly without ext.
                addCategoryParams(device_jObj, JSONAppParamsCategory.YuMeJSONAppParamsCategoryDevice);

                outParams.put("device", device_jObj);
            }
            catch (JSONException jEx)
            {
                jEx.printStackTrace();
                logger.error("Exception appending Device Params to JSON Object.");
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // Build User Params
            try
            {
                // User defaults. The User category then sets gender and yob, and the Demography
                // category fills age, income, education, keywords and interests.
                JSONObject user_jObj = new JSONObject();
                user_jObj.put("id", "NA");
                user_jObj.put("gender", "");
                user_jObj.put("buyeruid", "NA");
                user_jObj.put("yob","");
                // After this call yob is always a number, even though its default above is an
                // empty string.
                addCategoryParams(user_jObj, JSONAppParamsCategory.YuMeJSONAppParamsCategoryUser);

                // keywords and interests are created empty here, and the Demography category
                // appends parsed items to them.
                JSONObject demography_jObj = new JSONObject();
                demography_jObj.put("age",0);
                putStringArray(demography_jObj, "keywords", "");
                putStringArray(demography_jObj, "interests", "");
                demography_jObj.put("income", "");
                demography_jObj.put("education", "");
                addCategoryParams(demography_jObj, JSONAppParamsCategory.YuMeJSONAppParamsCategoryUserDemography);

                JSONObject user_ext = new JSONObject();
                user_ext.put("demography", demography_jObj);
                user_jObj.put("ext", user_ext);

                outParams.put("user", user_jObj);
            }
            catch (JSONException jEx)
            {
                jEx.printStackTrace();
                logger.error("Exception appending User Params to JSON Object.");
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // Build Extension Params
            try
            {
                // playObj collects the player and sdk objects but is attached to the request only
                // at the end of the sdk block, so a failure in either block leaves the request
                // without ext.
                JSONObject playObj = new JSONObject();

                try
                {
                    YuMeDeviceInfo deviceInfo = context.getDeviceManager().getDeviceInfo();

                    JSONObject player_obj = new JSONObject();
                    player_obj.put("version", "");

                    JSONObject flash_jObj = new JSONObject();
                    flash_jObj.put("flash_major_version", "");
                    flash_jObj.put("flash_minor_version", "");
                    flash_jObj.put("flash_major_revision", "");
                    flash_jObj.put("flash_minor_revision", "");
                    flash_jObj.put("flash_version", "");

                    player_obj.put("flash",  flash_jObj);

                    String leftTopString = "";
                    // The same ad view info feeds the player size and the left/top part of the
                    // viewport. A null value gives zero sizes and an empty left/top pair.
                    YuMeAdViewInfo appAdViewInfo = context.getAppInterface().YuMeApp_GetAdViewInfo();
                    if (appAdViewInfo != null)
                    {
                        player_obj.put("width", appAdViewInfo.width);
                        player_obj.put("height", appAdViewInfo.height);
                        player_obj.put("max_width", appAdViewInfo.width);
                        player_obj.put("max_height", appAdViewInfo.height);
                        // For example, left 0 and top 100 give "0,100".
                        leftTopString =  Integer.toString(appAdViewInfo.left) +  "," +  Integer.toString(appAdViewInfo.top);
                    } 
                    else 
                    {
                        logger.debug("Setting empty ViewPort params for Player.");
                        leftTopString = ",";
                        player_obj.put("width", 0);
                        player_obj.put("height", 0);
                        player_obj.put("max_width", 0);
                        player_obj.put("max_height", 0);
                    }

                    int[] contentViewSize = new int[2];
                    // The platform fills the two-element array with the content width first and
                    // the height second.
                    context.bsp.YuMeBSP_GetContentViewSize(contentViewSize);

                    int contentWid = contentViewSize[0];
                    int contentHei = contentViewSize[1];

                    if (appAdViewInfo != null) 
                    {
                        // The status and title bar height is subtracted from the content height
                        // only when ad view info exists.
                        contentHei = contentHei - appAdViewInfo.statusBarAndTitleBarHeight;
                    }

                    // The viewport lists the content rectangle at the origin, then the ad view's
                    // left and top, then the content size again. For example, content 1080x1920
                    // with bars of 75 and a view at 0,100 gives "0,0,1080,1845,0,100,1080,1845".
                    // Without view info the same content gives "0,0,1080,1920,,,1080,1920".
                    playerViewport = "0,0," +  Integer.toString(contentWid) + "," +  Integer.toString(contentHei) + "," + leftTopString + "," +  Integer.toString(contentWid) + "," + Integer.toString(contentHei);

                    // ypt stays "none" when ad params are null or the play type is neither
                    // click-to-play nor auto-play.
                    String ypt = "none";
                    YuMeAdParams setAdParams = context.getAdParams();
                    if (setAdParams != null)
                    {
                        if (setAdParams.ePlayType == YuMePlayType.CLICK_TO_PLAY)
                        {
                            ypt = "click_to_play";
                        }
                        else if (setAdParams.ePlayType == YuMePlayType.AUTO_PLAY)
                        {
                            ypt = "auto_play";
                        }
                    }
                    
                    // Both streaming flags are true whenever device info is available and false
                    // otherwise.
                    if (deviceInfo != null)
                    {
                        player_obj.put("streaming_audio", true);
                        player_obj.put("streaming_video", true);
                    }
                    else
                    {
                        player_obj.put("streaming_audio", false);
                        player_obj.put("streaming_video", false);
                    }

                    player_obj.put("has_video_encoder", false);
                    player_obj.put("is_debug", false);
                    player_obj.put("max_level_idc", "0");
                    player_obj.put("volume", context.bsp.YuMeBSP_GetDeviceVolume());
                    player_obj.put("type", "");
                    player_obj.put("color", "");
                    player_obj.put("ovp_type_id", "");
                    player_obj.put("ovp_type_name", "");
                    player_obj.put("ovp_type_description", "");
                    player_obj.put("ytp", playerViewport);
                    player_obj.put("ypt", ypt);
                    player_obj.put("window_active", true);
                    
                    // Window depth and size mirror the display DPI and size, or are 0 without
                    // device info.
                    if (deviceInfo !=null)
                    {
                        player_obj.put("window_depth", deviceInfo.displayDpi);
                        player_obj.put("window_width", deviceInfo.displayWidth);
                        player_obj.put("window_height", deviceInfo.displayHeight);
                    }
                    else
                    {
                        player_obj.put("window_depth", 0);
                        player_obj.put("window_width", 0);
                        player_obj.put("window_height", 0);
                    }
                    
                    player_obj.put("window_url", "");
                    player_obj.put("window_referrer_url", "");
                    player_obj.put("domain_url", "");
                    player_obj.put("mouse_inside_frame", "0,0");

                    playObj.put("player", player_obj);
                }
                catch (JSONException jEx)
                {
                    logger.error("Exception appending Player Params to JSON Object.");
                    // Rethrowing sends control to the outer extension catch, which skips the sdk
                    // block entirely and leaves ext out.
                    throw jEx;
                }
                catch (Exception ex)
                {
                    throw ex;
                }
                
                try
                {
                    JSONObject sdkExt_jObj = new JSONObject();
                    sdkExt_jObj.put("playlist_version", "");
                    sdkExt_jObj.put("protocol_version", "");
                    sdkExt_jObj.put("version", SdkVersion.getVersion());

                    // Excluded Placements
                    putStringArray(sdkExt_jObj, "exclude_placements","");

                    // Excluded Ads
                    putStringArray(sdkExt_jObj, "exclude_ads", "");

                    sdkExt_jObj.put("version", SdkVersion.getVersion());

                    sdkExt_jObj.put("sdk_url", "");

                    // pre_fetch is first written as false and then replaced with true for prefetch
                    // requests, because a later put on the same key overwrites it.
                    sdkExt_jObj.put("pre_fetch", false);
                    putStringArray(sdkExt_jObj, "ad_guids", "");

                    if (isPreFetch)
                    {
                        sdkExt_jObj.put("pre_fetch", true);
                    }

                    // Reports the file version from the controller's config info.
                    sdkExt_jObj.put("config_file_version", context.configInfo.fileVersion);
                    sdkExt_jObj.put("is_embedded_in_acrobat", false);

                    try
                    {
                        JSONObject survey_jObj = new JSONObject();
                        survey_jObj.put("enabled", "false");
                        survey_jObj.put("type", "");

                        sdkExt_jObj.put("survey", survey_jObj);
                    }
                    catch (JSONException jEx)
                    {
                        logger.error("Exception appending Survey Params to JSON Object.");
                        // Survey failures are rethrown to the sdk block's own catch, so survey
                        // errors also cost the whole ext section.
                        throw jEx;
                    }
                    catch (Exception ex)
                    {
                        throw ex;
                    }

                    JSONObject clientData_jObj = new JSONObject();
                    clientData_jObj.put("local", "");
                    sdkExt_jObj.put("client_data", clientData_jObj);

                    putStringArray(sdkExt_jObj, "mediation_sdks","");

                    // Appends excluded placements from the query to the array created empty above;
                    // for example, exclude_placements=p1,p2 gives ["p1","p2"].
                    addCategoryParams(sdkExt_jObj, JSONAppParamsCategory.YuMeJSONAppParamsCategoryYuMeSDKExtn);

                    playObj.put("sdk", sdkExt_jObj);

                    // ext is added only here, after both player and sdk have been built
                    // successfully.
                    outParams.put("ext", playObj);
                }
                catch (JSONException jEx)
                {
                    // JSONException goes up to the outer extension catch, which logs it, while
                    // other exceptions here are only printed.
                    throw jEx;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            catch (JSONException jEx)
            {
                jEx.printStackTrace();
                logger.error("Exception appending Extension Params to JSON Object.");
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            // Returned even when some sections were omitted because of swallowed failures.
            return outParams;
        }
        catch (JSONException jEx)
        {
            jEx.printStackTrace();
            logger.error("Exception creating Request JSON Object.");
            // Reached when a parser rethrows or the top-level object cannot be built; callers must
            // handle null.
            return null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Builds imp.video from ad params and ad view info. Any exception is printed and swallowed
     * here, so the declared throws never reach buildRequest and imp is simply left without video.
     */
    private void addVideoParams(JSONObject imp_jObj, YuMeAdBlockType eAdType) throws JSONException, Exception
    {
        try 
        {
            JSONArray video_mimes = null;

            // Delivery is the fixed pair [1, 2] on every request.
            int[] video_delivery_array = new int[2];
            video_delivery_array[0] = 1;
            video_delivery_array[1] = 2;

            JSONObject video_jObj = new JSONObject();

            YuMeAdParams setAdParams = context.getAdParams();
            video_mimes = new JSONArray();
            List<YuMeVideoAdFormat> videoAdFormatPriorityList = setAdParams.videoAdFormatsPriorityList;
            // A null priority list gives an empty mimes array; otherwise the formats are added in
            // list order.
            if (videoAdFormatPriorityList != null)
            {
                for (int count_video_adFormat = 0; count_video_adFormat < setAdParams.videoAdFormatsPriorityList.size(); count_video_adFormat++)
                {
                    video_mimes.put(setAdParams.videoAdFormatsPriorityList.get(count_video_adFormat));
                }
            }

            video_jObj.put("mimes", video_mimes);
            video_jObj.put("linearity", 1);
            video_jObj.put("minduration",0);
            video_jObj.put("maxduration", 0);

            putStringArray(video_jObj, "protocols", "");

            // Width and height come from the ad view, or 0 when view info is null.
            YuMeAdViewInfo appViewInfo = context.getAppInterface().YuMeApp_GetAdViewInfo();
            if (appViewInfo != null) 
            {
                video_jObj.put("w", appViewInfo.width);
                video_jObj.put("h", appViewInfo.height);
            } 
            else 
            {
                video_jObj.put("w", 0);
                video_jObj.put("h", 0);
            }

            int startDelay = 0;
            // MIDROLL maps to -1 and POSTROLL to -2; every other block type keeps 0.
            switch (eAdType)
            {
            case MIDROLL:
                startDelay = -1;
                break;
            case POSTROLL:
                startDelay = -2;
                break;
            default:
                break;
            }

            video_jObj.put("startdelay", startDelay);

            putStringArray(video_jObj, "playbackmethod", "");
            // Creates the delivery array under the key and appends 1 and 2.
            putIntArray(video_jObj, "delivery", video_delivery_array);

            putStringArray(video_jObj, "api", "");
            putStringArray(video_jObj, "companionad", "");
            putStringArray(video_jObj, "companiontype", "");

            imp_jObj.put("video", video_jObj);
        } 
        catch (JSONException jEx)
        {
            jEx.printStackTrace();
            logger.error("Exception appending Video Params to JSON Object.");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Rewrites keys of the given object for one category using query-pair values, falling back to
     * defaults when a pair is absent. Keys the category does not touch keep the caller's defaults.
     * A null object is logged and ignored. startDelay is reused as a plain integer holder across
     * the cases.
     */
    private void addCategoryParams(JSONObject outParams, JSONAppParamsCategory eCategory) throws JSONException, Exception
    {
        int startDelay = 0;
        
        if (outParams == null)
        {
            logger.error("populateQsParamsInJsonObject(): Invalid input received.");
            return;
        }

        switch (eCategory) 
        {
        case YuMeJSONAppParamsCategoryContent:
            outParams.put("title", findQsParam("title"));
            break;

        case YuMeJSONAppParamsCategoryContentExtn:
            outParams.put("guid", findQsParam("guid"));

            try {
                // An absent pair gives an empty string, which parseInt rejects, so the result is
                // 0; ad_break=2 gives 2.
                startDelay = Integer.parseInt(findQsParam("ad_break"));
            } catch(NumberFormatException e) {
                startDelay = 0;
            }
            outParams.put("ad_break", startDelay);

            try {
                startDelay = Integer.parseInt(findQsParam("duration"));
            } catch(NumberFormatException e) {
                startDelay = 0;
            }
            outParams.put("duration", startDelay);
            // Tags Array
            putStringArray(outParams, "tags", findQsParam("tags"));
            // Content Categories
            putStringArray(outParams, "categories", findQsParam("categories"));
            break;

        case YuMeJSONAppParamsCategoryDevice:
            String tempStr = findQsParam("ip");
            // If neither list has ip, findQsParam returns its empty literal, so the test falls
            // through to client_ip and then to the loopback literal.
            if (tempStr == "")
                tempStr = findQsParam("client_ip");
            if (tempStr == "")
                tempStr = "127.0.0.1";
            outParams.put("ip", tempStr);
            break;

        case YuMeJSONAppParamsCategoryDeviceExtn:
            String appScreen = findQsParam("app_screen");
            if(appScreen == "")
                appScreen = "main";
            outParams.put("embedded_in", "app://" + context.bsp.YuMeBSP_GetAppName() + "/" 
                    + appScreen + "/" + context.bsp.YuMeBSP_GetAppVersion());
            break;

        case YuMeJSONAppParamsCategoryDeviceGeo:
            float latitude = 0.0f;
            try
            {
                // An absent or non-numeric lat parses to 0, and lon is handled the same way below.
                latitude = Float.parseFloat(findQsParam("lat"));
            }
            catch(NumberFormatException e) 
            {
                latitude = 0.0f;
            }
            float longitude = 0.0f;
            try 
            {
                longitude = Float.parseFloat(findQsParam("lon"));
            } 
            catch(NumberFormatException e) 
            {
                longitude = 0.0f;
            }

            // Geo type becomes 3 only when both coordinates parse as non-zero. Otherwise
            // the default type of 1 put by the caller stays.
            if(latitude != 0.0f && longitude != 0.0f)
            {
                outParams.put("type", 3);
            }

            outParams.put("lat", latitude);
            outParams.put("lon", longitude);
            tempStr = findQsParam("country");
            // country defaults to USA when no pair is given.
            if(tempStr == "")
                tempStr = "USA";
            outParams.put("country", tempStr);
            outParams.put("city", findQsParam("city"));
            outParams.put("zip", findQsParam("zip"));

            break;

        case YuMeJSONAppParamsCategoryDeviceGeoExtn:
            outParams.put("state", findQsParam("state"));
            break;

        case YuMeJSONAppParamsCategoryUser:
            // "Male" in any case becomes "M" and "female" becomes "F". An absent pair becomes "0",
            // and any other value, such as "x", passes through unchanged.
            String sTemp = findQsParam("gender");
            if(sTemp.equalsIgnoreCase("male"))
            {
                sTemp = "M";
            }
            else if(sTemp.equalsIgnoreCase("female"))
            {
                sTemp = "F";
            }

            if(sTemp == "")
                sTemp = "0";
            outParams.put("gender", sTemp);
            try
            {
                // An absent or non-integer yob is sent as 1000; yob=1990 is sent as 1990.
                startDelay = Integer.parseInt(findQsParam("yob"));
            }
            catch(NumberFormatException e)
            {
                startDelay = 1000;
            }
            outParams.put("yob", startDelay);
            break;

        case YuMeJSONAppParamsCategoryUserDemography:
            try
            {
                startDelay = Integer.parseInt(findQsParam("age"));
            }
            catch(NumberFormatException e)
            {
                startDelay = 0;
            }
            outParams.put("age", startDelay);

            outParams.put("income", findQsParam("income"));

            // keywords
            putStringArray(outParams, "keywords", findQsParam("keywords"));
            // Interests
            putStringArray(outParams, "interests", findQsParam("interests"));

            outParams.put("education", findQsParam("education"));
            break;

        case YuMeJSONAppParamsCategoryAccelerometer:
            try
            {
                // All three axes must parse: with xaxis=5 and no yaxis pair, x is first set to 5,
                // then the yaxis failure resets all three to 0.
                outParams.put("xaxis", Integer.parseInt(findQsParam("xaxis")));
                outParams.put("yaxis", Integer.parseInt(findQsParam("yaxis")));
                outParams.put("zaxis", Integer.parseInt(findQsParam("zaxis")));
            } catch(NumberFormatException e) {
                outParams.put("xaxis", 0);
                outParams.put("yaxis", 0);
                outParams.put("zaxis", 0);
            }
            break;

        // Appends to the exclude_placements array created empty by buildRequest.
        case YuMeJSONAppParamsCategoryYuMeSDKExtn:
            // Excluded Placements
            putStringArray(outParams, "exclude_placements", findQsParam("exclude_placements"));
            break;
        }
    }

    /**
     * Case-insensitive lookup. It returns the first match in updatedQsParams, otherwise the first
     * match in qsParams, otherwise an empty string. With duplicate keys the earliest pair wins,
     * and a null list is skipped.
     */
    private String findQsParam(String key_to_search)
    {
        String findKeyStr = "";
        if (key_to_search != null && updatedQsParams != null) 
        {
            for(int count = 0; count < updatedQsParams.size(); count++) 
            {
                if (updatedQsParams.get(count).key.equalsIgnoreCase(key_to_search)) 
                {
                    findKeyStr = updatedQsParams.get(count).value;
                    break;
                }
            }
        }

        // When the updated list had no matching key, findKeyStr still holds the initial literal,
        // and this identity test sends the lookup on to the base list.
        if (findKeyStr == "") 
        {
            if (key_to_search != null && qsParams != null) 
            {
                for(int count = 0; count < qsParams.size(); count++) 
                {
                    if (qsParams.get(count).key.equalsIgnoreCase(key_to_search)) 
                    {
                        findKeyStr = qsParams.get(count).value;
                        break;
                    }
                }
            }
        }

        return findKeyStr;
    }


    /**
     * Splits the ad-params query string into key/value pairs in their original order. For example,
     * "a=1&&b=2&c" yields a→1 and b→2: the empty segment is skipped, and c is dropped because it
     * has no value.
     */
    private void parseQsParams() throws Exception
    {
        try
        {
            String queryString = null;

            YuMeAdParams setAdParams = context.getAdParams();
            if (setAdParams != null) 
            {
                if (setAdParams.qsParams != null) 
                {
                    queryString = setAdParams.qsParams;
                }
            }

            if (queryString != null) 
            {
                int id = 0;
                // For a segment like k=v=w, only the first two pieces are used, so the value is v.
                String[] strArray = queryString.split("&");
                if (strArray != null) 
                {
                    for(int count = 0;count < strArray.length; count++) 
                    {
                        if (!strArray[count].equals("")) 
                        {
                            String key_value[] = strArray[count].split("=");
                            if (key_value != null && key_value.length > 1) 
                            {
                                QSParams tmpQs = new QSParams(this);
                                tmpQs.key = key_value[0];
                                tmpQs.value = key_value[1];

                                // Inserting at id appends, because the list was freshly created
                                // empty by buildRequest and id counts the pairs added so far.
                                qsParams.add(id, tmpQs);
                                id++;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) 
        {
            // On failure the list is nulled so findQsParam skips it, and the exception is rethrown
            // so buildRequest returns null.
            qsParams = null;
            throw ex;
        }
    }


    /**
     * Parses the app interface's updated query string with the same rules as parseQsParams; these
     * pairs take precedence in findQsParam.
     */
    private void parseUpdatedQsParams() throws Exception
    {
        try
        {
            String queryString = null;
            // A null string leaves the fresh list empty, so every lookup falls through to the base
            // pairs.
            queryString = context.getAppInterface().YuMeApp_GetUpdatedQSParams();
            if (queryString != null)
            {
                int id = 0;
                String[] strArray = queryString.split("&");
                if (strArray != null) 
                {
                    for(int count = 0;count < strArray.length; count++) 
                    {
                        if (!strArray[count].equals("")) 
                        {
                            String key_value[] = strArray[count].split("=");
                            if (key_value != null && key_value.length > 1) 
                            {
                                QSParams tmpQs = new QSParams(this);
                                tmpQs.key = key_value[0];
                                tmpQs.value = key_value[1];

                                updatedQsParams.add(id, tmpQs);
                                id++;
                            }
                        }
                    }
                }
            }
        } 
        catch (Exception ex) 
        {
            // Nulled and rethrown, mirroring parseQsParams, so buildRequest returns null.
            updatedQsParams = null;
            throw ex;
        }
    }

    /**
     * Appends each int to the array already stored under the key, or to a new one, and writes the
     * array back. A null input still writes the key, holding whatever the array already contained.
     */
    private void putIntArray(JSONObject toPopulateObject, String objectArrayName, int[] newArrayDataToPut) throws JSONException, Exception
    {
        try 
        {
            int pos;
            JSONArray objectArray = toPopulateObject.optJSONArray(objectArrayName);

            if (objectArray == null)
            {
                objectArray = new JSONArray();
            }

            if (objectArray != null)
            {
                if (newArrayDataToPut != null)
                {
                    for(pos = 0; pos < newArrayDataToPut.length; pos++)
                    {
                        objectArray.put(newArrayDataToPut[pos]);
                    }
                }
                toPopulateObject.put(objectArrayName, objectArray);
            }
        } 
        catch (JSONException jEx) 
        {
            logger.error("Exception appending " + objectArrayName + " JSON Array.");
            throw jEx;
        } 
        catch (Exception ex) 
        {
            throw ex;
        }
    }

    /**
     * Splits the text on commas and appends each non-empty item to the existing or new array, so
     * "a,,b" gives ["a","b"]. Calling it again on the same key extends the array rather than
     * replacing it.
     */
    private void putStringArray(JSONObject toPopulateObject, String objectArrayName, String newArrayDataToPut) throws JSONException, Exception
    {
        try 
        {
            JSONArray objectArray = toPopulateObject.optJSONArray(objectArrayName);

            if (objectArray == null)
            {
                objectArray = new JSONArray();
            }

            if (objectArray != null)
            {
                // Null input and the empty literal skip splitting; the key is still written below.
                if (newArrayDataToPut != null && newArrayDataToPut != "")
                {
                    String[] strArray = newArrayDataToPut.split(",");
                    if (strArray != null)
                    {
                        for(int count = 0; count < strArray.length; count++)
                        {
                            if (!strArray[count].equals(""))
                            {
                                objectArray.put(strArray[count]);
                            }
                        }
                    }
                }
                // Writing the key even when nothing was appended guarantees that an array,
                // possibly empty, is present under that name.
                toPopulateObject.put(objectArrayName, objectArray);
            }
        } 
        catch (JSONException jEx) 
        {
            logger.error("Exception appending " + objectArrayName + " JSON Array.");
            throw jEx;
        } 
        catch (Exception ex) 
        {
            throw ex;
        }
    }

}

package o7.org.nexage.sourcekit.mraid.internal;

/**
 * Stand-in for the VAST/MRAID kit's HTML processing: drops the creative's own mraid.js script tag
 * (the host provides MRAID) and wraps a fragment in a full page with a viewport that fits it.
 */
public class MRAIDHtmlProcessor {

    public static String processRawHtml(String rawHtml) {
        if (rawHtml == null) {
            return null;
        }
        String html = rawHtml.replaceAll("<script[^>]*mraid\\.js[^>]*>\\s*</script>", "");
        if (html.contains("<html")) {
            return html;
        }
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>body{margin:0;padding:0}</style></head><body>" + html + "</body></html>";
    }
}

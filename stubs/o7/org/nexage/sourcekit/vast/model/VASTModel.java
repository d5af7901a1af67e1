package o7.org.nexage.sourcekit.vast.model;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the VAST/MRAID kit's VAST model: read from the VAST XML it is given (impressions,
 * error URLs, tracking events, video clicks, media file URLs).
 */
public class VASTModel {

    public static class VideoClicks {
        private final String clickThrough;
        private final List<String> clickTracking;

        VideoClicks(String clickThrough, List<String> clickTracking) {
            this.clickThrough = clickThrough;
            this.clickTracking = clickTracking;
        }

        public String getClickThrough() {
            return clickThrough;
        }

        public List<String> getClickTracking() {
            return clickTracking;
        }
    }

    private final Document document;

    public VASTModel(String xml) throws Exception {
        document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
    }

    private List<String> texts(String tag) {
        List<String> list = new ArrayList<>();
        NodeList nodes = document.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            String text = nodes.item(i).getTextContent().trim();
            if (!text.isEmpty()) {
                list.add(text);
            }
        }
        return list;
    }

    public Map<TRACKING_EVENTS_TYPE, List<String>> getTrackingUrls() {
        Map<TRACKING_EVENTS_TYPE, List<String>> map = new EnumMap<>(TRACKING_EVENTS_TYPE.class);
        NodeList nodes = document.getElementsByTagName("Tracking");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element tracking = (Element) nodes.item(i);
            TRACKING_EVENTS_TYPE type;
            try {
                type = TRACKING_EVENTS_TYPE.valueOf(tracking.getAttribute("event"));
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (!map.containsKey(type)) {
                map.put(type, new ArrayList<String>());
            }
            map.get(type).add(tracking.getTextContent().trim());
        }
        return map;
    }

    public List<String> getImpressions() {
        return texts("Impression");
    }

    public List<String> getErrorUrl() {
        return texts("Error");
    }

    public VideoClicks getVideoClicks() {
        List<String> through = texts("ClickThrough");
        return new VideoClicks(through.isEmpty() ? null : through.get(0), texts("ClickTracking"));
    }

    public List<String> getMediaFileUrls() {
        return texts("MediaFile");
    }
}

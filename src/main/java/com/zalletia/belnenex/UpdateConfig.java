/*
 * Holds two settings read from an XML stream: the update URL, and a device-name prefix that
 * defaults to "BelneNex". getInstance parses a stream only on its first call and returns the same
 * instance afterwards, ignoring any later streams.
 */
package com.zalletia.belnenex;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpdateConfig {
    private static UpdateConfig instance;
    private String updateUrl;
    private String devicePrefix = "BelneNex";

    private UpdateConfig(InputStream inputStream) {
        parse(inputStream);
    }

    /**
     * Synchronized so that two first callers cannot both parse. The stream from the first call is
     * the one used, and it is not closed here.
     */
    public static synchronized UpdateConfig getInstance(InputStream inputStream) {
        if (instance == null) {
            instance = new UpdateConfig(inputStream);
        }
        return instance;
    }

    // Reads update_url and device_prefix from the config XML.
    private String parse(InputStream inputStream) {
        XmlPullParser parser;
        int eventType;
        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(inputStream, "utf-8");
            eventType = parser.getEventType();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        }
        // Walks every parser event and takes the text of update_url and device_prefix start tags;
        // a later duplicate tag overwrites the earlier value. A parse error stops reading but
        // keeps the values found so far. updateUrl stays null when its tag is absent.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                String name = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if ("update_url".equals(name)) {
                        this.updateUrl = parser.nextText();
                    } else if ("device_prefix".equals(name)) {
                        this.devicePrefix = parser.nextText();
                    }
                }
                eventType = parser.next();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public String getDevicePrefix() {
        return this.devicePrefix;
    }

    public String getUpdateUrl() {
        return this.updateUrl;
    }
}

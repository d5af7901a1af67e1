package com.ixtenix.repackaged.com.google.gson;

/**
 * The repackaged name under which the code uses Gson's JSON object: it hands on to the served
 * com.google.code.gson:gson, with only the members the code calls.
 */
public class JsonObject {

    private final com.google.gson.JsonObject mJsonObject = new com.google.gson.JsonObject();

    public void addProperty(String property, String value) {
        mJsonObject.addProperty(property, value);
    }

    @Override
    public String toString() {
        return mJsonObject.toString();
    }
}

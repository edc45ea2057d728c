/*
 * Received message: topic and JSON data; the test shows data is null when the payload lacks a data
 * member.
 */
package com.app.devlib.models;

import com.google.gson.JsonElement;

public class MQTTMsgBean {
    public String topic;
    public JsonElement data;
}

/*
 * Listener for MQTT text messages, lost connections and completed connects from MqttService.
 */
package com.app.devlib.util.mqtt;

public interface IMqttCallBack {

    void onRecMessage(String topic, String msg);

    void onConnectLost();

    void onConnectSuccess(MqttService mqttService, boolean reconnect);
}

/*
 * EventBus event carrying one received MQTT message; setData returns this for chaining.
 */
package com.app.devlib.event;

import com.app.devlib.models.MQTTMsgBean;

public class MqttMsgEvent {

    private MQTTMsgBean data;

    public MQTTMsgBean getData() {
        return data;
    }

    public MqttMsgEvent setData(MQTTMsgBean data) {
        this.data = data;
        return this;
    }
}

/*
 * Bound Android service that owns one Paho async MQTT client and forwards its callbacks to an
 * IMqttCallBack. A caller binds, gets the service through MqttBinder and calls
 * setIGetMessageCallBack, which stores the listener and starts connecting with the static host and
 * credentials. subscribeTopic and unSubscribeTopic need the client that call creates. onDestroy
 * disconnects and closes it.
 */
package com.app.devlib.util.mqtt;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttService extends Service implements MqttCallbackExtended {

    /**
     * Static settings read when setIGetMessageCallBack builds the client, so changes apply only to
     * the next connection.
     */
    public static String userName, passWord, host = "tcp://127.0.0.1:1883";
    private IMqttCallBack callBack;
    private MqttAsyncClient client;

    public class MqttBinder extends Binder {
        public MqttService getService() {
            return MqttService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MqttBinder();
    }

    public void setIGetMessageCallBack(IMqttCallBack callBack) {
        this.callBack = callBack;
        try {
            // Each call makes a new client with a random id and in-memory persistence, so no
            // session state outlives it.
            client = new MqttAsyncClient(host, MqttAsyncClient.generateClientId(), new MemoryPersistence());
            client.setCallback(this);
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(userName);
            options.setPassword(passWord.toCharArray());
            // With automatic reconnect, Paho reconnects after connectionLost and calls
            // connectComplete again with reconnect set to true.
            options.setAutomaticReconnect(true);
            // connect is asynchronous; success is reported later through connectComplete.
            client.connect(options);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public void subscribeTopic(String topic) {
        try {
            // QoS 1 means at-least-once delivery, so a message may arrive twice.
            client.subscribe(topic, 1);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public void unSubscribeTopic(String topic) {
        try {
            client.unsubscribe(topic);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            client.disconnect();
            client.close();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        // Called on the first connect and on every automatic reconnect.
        callBack.onConnectSuccess(this, reconnect);
    }

    @Override
    public void connectionLost(Throwable cause) {
        callBack.onConnectLost();
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        // The payload bytes are decoded as UTF-8 before reaching the listener.
        callBack.onRecMessage(topic, new String(message.getPayload(), "UTF-8"));
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}

/*
 * ServiceConnection that passes its stored IMqttCallBack to MqttService when binding completes,
 * which starts the MQTT connection; setIGetMessageCallBack must be called before the binder
 * arrives, or the service gets null.
 */
package com.app.devlib.util.mqtt;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class MyServiceConnection implements ServiceConnection {

    private IMqttCallBack callBack;

    public void setIGetMessageCallBack(IMqttCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        ((MqttService.MqttBinder) binder).getService().setIGetMessageCallBack(callBack);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}

/*
 * Binds one shared client object to MqttService and adapts its callbacks to EventBus posts. open()
 * binds with the static username and password and registers for app foreground and background
 * events, and close() undoes that. The service reference arrives only through onConnectSuccess,
 * which first fetches the app config if no subscription list exists. It then unsubscribes and
 * resubscribes topics built for the selected box and its child boxes, and announces the reconnect.
 * Received JSON is parsed into MQTTMsgBean and posted only while the app is in the foreground.
 */
package com.app.devlib.util.mqtt;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.app.devlib.app.App;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.event.StringEvent;
import com.app.devlib.models.BoxBean;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.util.Utils;
import com.elvishew.xlog.XLog;

import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MqttBiz implements IMqttCallBack {

    /**
     * Shared static credentials; open() refuses to bind while either is empty.
     */
    public static String username,password;
    /**
     * Topic templates in which every "+" is replaced by a device number before subscribing.
     */
    public static List<String> subscriptions;
    /**
     * Must be set before topics are subscribed or unsubscribed, since both loops iterate it.
     */
    private List<BoxBean> boxs;
    private static volatile MqttBiz instance = null;
    private Context context = null;
    private MyServiceConnection myServiceConnection = null;
    private MqttService service;
    /**
     * One event object is reused for every received message, and setData swaps its payload before
     * each post.
     */
    private final static MqttMsgEvent event = new MqttMsgEvent();

    private MqttBiz(){}

    public MqttBiz setBoxs(List<BoxBean> boxs){
        this.boxs = boxs;
        return this;
    }


    /**
     * Double-checked locking on the volatile field, so only the first caller creates the instance.
     */
    public static MqttBiz getInstance() {
        if (instance == null) {
            synchronized (MqttBiz.class) {
                if (instance == null) {
                    instance = new MqttBiz();
                }
            }
        }
        return instance;
    }

    public boolean open(Context context) {
        // An existing binding counts as success and returns true; missing credentials return false
        // without binding.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || myServiceConnection != null) {
            XLog.e("open failured, username->" + username + " service->" + myServiceConnection);
            return myServiceConnection != null;
        }
        this.context = context;
        MqttService.userName = username; //设置用户名
        MqttService.passWord = password;//设置密码
        myServiceConnection = new MyServiceConnection();
        myServiceConnection.setIGetMessageCallBack(this);
        Intent intent = new Intent(context, MqttService.class);
        // The service field stays null until onConnectSuccess, so subscribe calls made before then
        // do nothing.
        boolean res = context.bindService(intent, myServiceConnection, Context.BIND_AUTO_CREATE);
        if (res) {
            EventBus.getDefault().register(this);
            XLog.i("mqttbiz open success username->" + username);
        } else {
            // Clearing the connection lets a later open() try to bind again.
            myServiceConnection = null;
        }
        return res;

    }


    public void close() {
        if (null != myServiceConnection) {
            context.unbindService(myServiceConnection);
            if (null != service) {
                service.onDestroy();
            }
            service = null;
            myServiceConnection = null;
            EventBus.getDefault().unregister(this);
        }
        XLog.i("mqttbiz close success");
    }

    /**
     * Updates the copies here and in MqttService together, so the two stay the same.
     */
    public void updateMqttParams(String username, String password) {
        MqttBiz.username = username;
        MqttBiz.password = password;

        MqttService.userName = username;
        MqttService.passWord = password;
    }

    public void subscribeTopics() {
        if(subscriptions == null || subscriptions.isEmpty()){
            return;
        }
        try {
            for(String topic:subscriptions){
                // For example, "dev/+/data" with selected device "B1" becomes "dev/B1/data";
                // String.replace swaps every "+".
                subscribeTopic(topic.replace("+", App.selectBoxDeviceNo));
            }
            // Boxes whose master is the selected device get the same topics under their own
            // edgeNo.
            for(BoxBean box:boxs){
                if(Objects.equals(App.selectBoxDeviceNo,box.master)){
                    for(String topic:subscriptions){
                       //下级设备不订阅同步主题
                       if(topic.endsWith("systemstate/sync")){
                           continue;
                       }
                       subscribeTopic(topic.replace("+", box.edgeNo));
                   }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void subscribeTopic(String topic){
        if (null == service) {
            return;
        }
        service.subscribeTopic(topic);
    }

    public void unSubscribeTopics() {
        if (subscriptions == null || subscriptions.isEmpty()) {
            return;
        }
        for (String topic : subscriptions) {
            // Empty topics, or an empty selected device number, are skipped here.
            if (!TextUtils.isEmpty(topic) && !TextUtils.isEmpty(App.selectBoxDeviceNo)) {
                unSubscribeTopic(topic.replace("+", App.selectBoxDeviceNo));
            }
        }
        for (BoxBean box : boxs) {
            if (Objects.equals(App.selectBoxDeviceNo, box.master)) {
                for (String topic : subscriptions) {
                    if (topic.endsWith("systemstate/sync")) {
                        continue;
                    }
                    unSubscribeTopic(topic.replace("+", box.edgeNo));
                }
            }
        }
    }

    private void unSubscribeTopic(String topic) {
        if (null == service) {
            return;
        }
        service.unSubscribeTopic(topic);
    }

    /**
     * Runs off the main thread; a foreground change is re-posted as RECONNECT for other
     * subscribers.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(StringEvent stringEvent) {
        if (stringEvent.getTitle().equals(StringEvent.FOREGROUND)) {
            XLog.i("app in foreground");
            EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.RECONNECT));
        }
        if (stringEvent.getTitle().equals(StringEvent.BACKGROUND)) {
            XLog.i("app in background");
        }
    }

    @Override
    public void onRecMessage(String topic, String msg) {
        try {
            MQTTMsgBean response = SystemBiz.gson.fromJson(msg, MQTTMsgBean.class);
            // The payload carries no topic, so the topic the message arrived on is stored with it.
            response.topic = topic;//更新 topic
            // Messages that arrive while the app is in the background are dropped, not queued.
            if (Utils.isAppForeground(context)) {
                //foreground
                EventBus.getDefault().post(event.setData(response));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectLost() {
        try {
            EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.DISCONNECT));
            // The title is posted both as a StringEvent and as a plain String, so subscribers of
            // either type see the disconnect.
            EventBus.getDefault().post(StringEvent.DISCONNECT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectSuccess(MqttService mqttService, boolean reconnect) {
        // Stored before subscribing, because subscribeTopic and unSubscribeTopic do nothing while
        // service is null.
        service = mqttService;
        try {
            XLog.i("onConnectSuccess");
            if (subscriptions == null || subscriptions.isEmpty()) {
                // With no topic list yet, the resubscribe and RECONNECT posts wait for the config
                // callback, which runs them whatever its status.
                SystemBiz.getAppConfig(context, (status, msg, data) -> {
                    unSubscribeTopics();
                    subscribeTopics();
                    EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.RECONNECT));
                    EventBus.getDefault().post(StringEvent.RECONNECT);
                });
            } else {
                // Unsubscribing with the current box data before subscribing again keeps repeated
                // connects from stacking subscriptions for the same topics.
                unSubscribeTopics();
                subscribeTopics();
                EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.RECONNECT));
                EventBus.getDefault().post(StringEvent.RECONNECT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

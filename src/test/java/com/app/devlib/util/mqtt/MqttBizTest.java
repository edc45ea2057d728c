/*
 * Robolectric tests for MqttBiz against an in-process Moquette broker. setUp starts the broker,
 * makes bindService return a real MqttService binder, sets credentials, subscriptions and boxes,
 * and registers the test on EventBus. Every posted event is queued in order, with MqttMsgEvents
 * flattened to "topic data" and StringEvent titles upper-cased, and next() reads them one by one.
 */
package com.app.devlib.util.mqtt;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.app.devlib.app.App;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.event.*;
import com.app.devlib.models.*;

import io.moquette.broker.Server;
import io.moquette.broker.config.FluentConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.*;

import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

import org.greenrobot.eventbus.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class MqttBizTest {

    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final MqttBiz biz = MqttBiz.getInstance();
    private String login = "user:pass";
    private Server server;

    @Before
    public void setUp() throws Exception {
        startBroker();
        // Makes bindService for MqttService deliver the binder of a service built by Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                Robolectric.setupService(MqttService.class).onBind(null));
        MqttBiz.username = "user";
        MqttBiz.password = "pass";
        MqttBiz.subscriptions = Arrays.asList("+/data", "+/systemstate/sync", "+/alarm");
        App.selectBoxDeviceNo = "B1";
        // Box B1 has edgeNo E1 under the selected box B1; the B9/E9 box is unrelated, so E9 topics
        // must not arrive.
        biz.setBoxs(Arrays.asList(SystemBiz.gson.fromJson("[{master:B9,edgeNo:E9},{master:B1,edgeNo:E1}]", BoxBean[].class)));
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        biz.close();
        EventBus.getDefault().unregister(this);
        server.stopServer();
    }

    @Subscribe
    public void onEvent(Object event) {
        if (event instanceof MqttMsgEvent) {
            event = ((MqttMsgEvent) event).getData().topic + " " + ((MqttMsgEvent) event).getData().data;
        }
        // Upper-casing separates StringEvents from the plain lowercase strings also posted, so
        // "RECONNECT" followed by "reconnect" means both kinds arrived.
        events.add(event instanceof StringEvent ? ((StringEvent) event).getTitle().toUpperCase() : event);
    }

    @Test
    public void openConnectsWithTheCredentialsAndSubscribesTheTopicsOfTheSelectedBoxAndTheBoxesUnderIt() throws Exception {
        MqttBiz.username = "";
        // An empty username makes open fail before any service is bound.
        assertFalse(biz.open(app));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        MqttBiz.username = "user";
        String topics = "B1/data,B1/systemstate/sync,B1/alarm,E1/data,E1/alarm";
        // Retained messages are published before connecting; E9/data and E1/systemstate/sync are
        // not subscribed, so only the five listed topics arrive, each with null data because "{}"
        // has no data member.
        for (String topic : (topics + ",E9/data,E1/systemstate/sync").split(",")) {
            publish(topic, "{}");
        }
        open();
        String got = "";
        for (int i = 0; i < 5; i++) {
            got += next() + ",";
        }
        // For example "B1/data," becomes "B1/data null,".
        assertEquals((topics + ",").replace(",", " null,"), got);
    }

    @Test
    public void jsonMessagesArriveOnlyInTheForeground() throws Exception {
        // The non-JSON message produces no event, so the first event is the alarm.
        publish("B1/data", "not json");
        publish("E1/alarm", "{\"data\":{\"v\":1}}");
        open();
        assertEquals("E1/alarm {\"v\":1}", next());
        // After the process list is replaced with a fresh entry for the package, the next message
        // is expected to yield no event within one second.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(
                Collections.singletonList(new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 0, null)));
        publish("E1/alarm", "{}");
        assertNull(events.poll(1, SECONDS));
    }

    @Test
    public void withNoSubscriptionsTheAppConfigServerGivesThem() throws Exception {
        // Points the config fetch at a local stub file, which URL.openStream also reads.
        SystemBiz.appConfigUrl = Paths.get("stubs/appconfig.json").toUri().toString();
        MqttBiz.subscriptions = null;
        open();
        publish("box/E1/alarm", "{}");
        assertEquals("box/E1/alarm null", next());
        biz.close();
        // With the file missing, getAppConfig fails, subscriptions stay null, and open still
        // connects.
        SystemBiz.appConfigUrl += ".missing";
        MqttBiz.subscriptions = null;
        open();
        assertNull(MqttBiz.subscriptions);
    }

    @Test
    public void lostBrokerPostsDisconnectThenReconnectsAndSubscribesAgain() throws Exception {
        open();
        server.stopServer();
        assertEquals("DISCONNECT", next());
        assertEquals("disconnect", next());
        startBroker();
        // Retained, so it is delivered only after the automatic reconnect subscribes again.
        publish("E1/alarm", "{}");
        awaitReconnect();
        assertEquals("E1/alarm null", next());
    }

    @Test
    public void foregroundIsAnsweredWithReconnect() throws Exception {
        open();
        EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.FOREGROUND));
        // The test's own subscriber also receives FOREGROUND, so RECONNECT may be either of the
        // next two events.
        assertTrue(Arrays.asList(next(), next()).contains("RECONNECT"));
    }

    @Test
    public void closeDisconnectsAndUnregistersThenOpenConnectsWithUpdatedCredentials() throws Exception {
        open();
        biz.close();
        assertFalse(EventBus.getDefault().isRegistered(biz));
        // The broker now accepts only user2:pass2, so one connected client shows that
        // updateMqttParams took effect.
        login = "user2:pass2";
        biz.updateMqttParams("user2", "pass2");
        open();
        assertEquals(1, server.listConnectedClients().size());
        biz.close();
        // Opening and closing again checks that a repeated close still unregisters MqttBiz.
        assertTrue(biz.open(app));
        biz.close();
        assertFalse(EventBus.getDefault().isRegistered(biz));
    }

    private void open() throws Exception {
        assertTrue(biz.open(app));
        // Runs the main looper so the service binding callback fires before waiting for the
        // connection.
        shadowOf(Looper.getMainLooper()).idle();
        awaitReconnect();
    }

    private void awaitReconnect() throws Exception {
        assertEquals("RECONNECT", next());
        assertEquals("reconnect", next());
    }

    private Object next() throws Exception {
        // Yields null after 20 seconds without an event, which makes the equality asserts fail.
        return events.poll(20, SECONDS);
    }

    /** Retained, so it arrives once its topic is subscribed. */
    private void publish(String topic, String payload) {
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE).retained(true)
                .payload(Unpooled.copiedBuffer(payload.getBytes())).build(), "test");
    }

    private void startBroker() throws Exception {
        server = new Server();
        // Persistence is disabled, so a restarted broker starts without the earlier retained
        // messages.
        server.startServer(new FluentConfig().host("127.0.0.1").disablePersistence().disableTelemetry().build(), null, null,
                (clientId, user, password) -> login.equals(user + ":" + new String(password)), null);
    }
}

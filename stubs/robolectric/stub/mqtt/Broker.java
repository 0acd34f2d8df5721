// The MQTT broker that the app's push service and the cx devices meet on: a real broker (Moquette,
// in-process) on 127.0.0.1, which lets in the clients whose password is the CxAuth token of their user
// name, and keeps a record of what it saw (connections, subscriptions, publishes) for tests to read.
package stub.mqtt;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class Broker {
    private static Server server;
    private static final List<String> connects = Collections.synchronizedList(new ArrayList<>());
    private static final List<String[]> subscriptions = Collections.synchronizedList(new ArrayList<>());
    private static final List<Object[]> publishes = Collections.synchronizedList(new ArrayList<>());

    /** Starts the broker once per JVM and points the app's setting smart.mqttUrl at it. */
    public static synchronized void start() {
        if (server == null) {
            try {
                int port;
                try (ServerSocket s = new ServerSocket(0)) {
                    port = s.getLocalPort();
                }
                Properties p = new Properties();
                p.setProperty("host", "127.0.0.1");
                p.setProperty("port", String.valueOf(port));
                p.setProperty("websocket_port", "disabled");
                p.setProperty("allow_anonymous", "false");
                p.setProperty("persistence_enabled", "false");
                p.setProperty("telemetry_enabled", "false");
                p.setProperty("netty.mqtt.message_size", "262144");
                p.setProperty("buffer_flush_millis", "0");
                p.setProperty("intercept.thread_pool.size", "1");
                server = new Server();
                server.startServer(new MemoryConfig(p), Collections.singletonList(new Recorder()), null,
                        (clientId, user, password) -> user != null && password != null
                                && ShadowCxAuth.token(user).equals(new String(password, StandardCharsets.UTF_8)),
                        null);
                System.setProperty("smart.mqttUrl", "tcp://127.0.0.1:" + port);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void reset() {
        connects.clear();
        subscriptions.clear();
        publishes.clear();
    }

    /** How many times the client connected since the last reset. */
    public static int connects(String clientId) {
        return Collections.frequency(new ArrayList<>(connects), clientId);
    }

    /** The topic filters the client holds now. */
    public static List<String> subscriptions(String clientId) {
        List<String> list = new ArrayList<>();
        synchronized (subscriptions) {
            for (String[] s : subscriptions) if (s[0].equals(clientId)) list.add(s[1]);
        }
        return list;
    }

    /** The payloads published on the topic, in order. */
    public static List<byte[]> published(String topic) {
        List<byte[]> list = new ArrayList<>();
        synchronized (publishes) {
            for (Object[] p : publishes) if (p[0].equals(topic)) list.add((byte[]) p[1]);
        }
        return list;
    }

    /** Drops the client's connection, as a network loss would. */
    public static void drop(String clientId) {
        server.disconnectClient(clientId);
    }

    static class Recorder extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "recorder";
        }

        @Override
        public void onConnect(InterceptConnectMessage msg) {
            connects.add(msg.getClientID());
        }

        @Override
        public void onDisconnect(InterceptDisconnectMessage msg) {
            forget(msg.getClientID());
        }

        @Override
        public void onConnectionLost(InterceptConnectionLostMessage msg) {
            forget(msg.getClientID());
        }

        @Override
        public void onSubscribe(InterceptSubscribeMessage msg) {
            subscriptions.add(new String[]{msg.getClientID(), msg.getTopicFilter()});
        }

        @Override
        public void onUnsubscribe(InterceptUnsubscribeMessage msg) {
            synchronized (subscriptions) {
                subscriptions.removeIf(s -> s[0].equals(msg.getClientID()) && s[1].equals(msg.getTopicFilter()));
            }
        }

        @Override
        public void onPublish(InterceptPublishMessage msg) {
            byte[] payload = new byte[msg.getPayload().readableBytes()];
            msg.getPayload().getBytes(msg.getPayload().readerIndex(), payload);
            publishes.add(new Object[]{msg.getTopicName(), payload});
        }

        /** Clean sessions: a client's subscriptions end with its connection. */
        private void forget(String clientId) {
            synchronized (subscriptions) {
                subscriptions.removeIf(s -> s[0].equals(clientId));
            }
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            error.printStackTrace();
        }
    }
}

/*
 * The fake server keeps a queue of packets for each engine.io session. A request without a sid
 * opens a session; a POST carries the app's packets into receive, which records events and queues
 * acks and replies; a GET long-polls the queue. send writes to the session that last emitted an
 * event. startChat runs before each test and stopChat after it, so no socket or server outlives a
 * test.
 */
package cl.melnevex.acelera.chat;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import cl.melnevex.acelera.AppTestBase;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Set-up of the chat tests: besides the REST server, a socket.io server on the loopback port that
 * acelera.chat.url names, speaking engine.io 3 long-polling as socket.io-client 1.0 does. It keeps
 * each event the app emits in {@link #emitted}, answers an ack with {@link #acks}' value for the
 * event, answers an event with the event and arguments {@link #replies} holds for it, and sends
 * events with {@link #send}. Each test starts with an empty chat database and no socket.
 */
public abstract class ChatTestBase extends AppTestBase {

    /**
     * Keyed by event name; an event with no entry gets no ack, even when it asks for one.
     */
    protected final Map<String, Object> acks = new ConcurrentHashMap<>();
    /**
     * Each value holds the event to send back, followed by its arguments.
     */
    protected final Map<String, Object[]> replies = new ConcurrentHashMap<>();
    protected final List<JSONArray> emitted = Collections.synchronizedList(new ArrayList<JSONArray>());
    /** A socket's first request waits until this is open; it is open unless a test sets another. */
    protected volatile CountDownLatch handshakes = new CountDownLatch(0);
    /**
     * Queued packets for each sid, filled by receive and send and emptied by long-poll GETs.
     */
    private final Map<String, BlockingQueue<String>> sessions = new ConcurrentHashMap<>();
    /** The packets waiting for the session the app's events come from. */
    private volatile BlockingQueue<String> app;
    private MockWebServer chat;

    @Before
    public void startChat() throws Exception {
        // Observers left over are dropped before anything connects.
        ChatConnection.getInstance().removeAllObservers();
        ChatDBManager.getInstance().init(context);
        ChatDBManager.getInstance().deleteAll();
        chat = new MockWebServer();
        chat.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String sid = request.getRequestUrl().queryParameter("sid");
                if (sid == null) {
                    // A closed latch only delays the handshake; after 10 seconds it goes on
                    // anyway.
                    handshakes.await(10, TimeUnit.SECONDS);
                    sid = UUID.randomUUID().toString();
                    sessions.put(sid, new LinkedBlockingQueue<String>());
                    // The open packet offers no upgrades, so the client stays on long-polling, and
                    // the long ping interval keeps pings out of the tests; 40 connects the default
                    // namespace in the same response.
                    return payload(Collections.singletonList("0{\"sid\":\"" + sid
                            + "\",\"upgrades\":[],\"pingInterval\":60000,\"pingTimeout\":60000}"), "40");
                }
                BlockingQueue<String> out = sessions.get(sid);
                // A sid this server never gave out is refused with 400.
                if (out == null) return new MockResponse().setResponseCode(400);
                if (request.getMethod().equals("POST")) {
                    receive(out, request.getBody().readUtf8());
                    return new MockResponse().setBody("ok");
                }
                List<String> packets = new ArrayList<>();
                // Waits up to 200 ms for a first packet so a poll returns soon, then takes
                // everything queued behind it.
                String first = out.poll(200, TimeUnit.MILLISECONDS);
                if (first != null) packets.add(first);
                out.drainTo(packets);
                // With nothing queued, a noop (6) is sent so the poll has a packet to return.
                return payload(packets, packets.isEmpty() ? "6" : null);
            }
        });
        URI url = URI.create(ChatConnection.URL_CHAT_SERVER);
        // Listens on the host and port of the app's chat URL, so the app's own connection reaches
        // this server.
        chat.start(InetAddress.getByName(url.getHost()), url.getPort());
    }

    @After
    public void stopChat() throws Exception {
        // The app's socket is closed and its observers dropped, so the next test starts with none.
        ChatConnection.getInstance().disconnect();
        ChatConnection.getInstance().removeAllObservers();
        chat.shutdown();
    }

    /** Sends an event to the app's socket as the chat server would. */
    protected void send(String event, Object... args) {
        JSONArray packet = new JSONArray().put(event);
        for (Object arg : args) packet.put(arg);
        // Queued for the session that last emitted. app is set only in receive, so an event from
        // the app must come first. For example, send("userList", list) queues
        // 42["userList",[...]].
        app.add("42" + packet);
    }

    /** The arguments of each event of that name the app emitted, oldest first. */
    protected List<JSONArray> emitted(String event) throws Exception {
        List<JSONArray> out = new ArrayList<>();
        synchronized (emitted) {
            // Iterating a synchronized list needs its lock held.
            for (JSONArray e : emitted) if (e.getString(0).equals(event)) out.add(e);
        }
        return out;
    }

    /** Starts the app's connection as MainActivity does and waits until the user is connected. */
    protected void connect() throws Exception {
        acks.put("connectUser", true);
        ChatConnection.getInstance().init(context);
        // The old-messages request is taken as the sign that connectUser was acked.
        await(() -> !emitted("obtenerMensajesAntiguos").isEmpty());
    }

    private void receive(BlockingQueue<String> out, String payload) {
        for (int i = 0; i < payload.length(); ) {
            int colon = payload.indexOf(':', i);
            // Each packet is framed as its length, a colon and the packet itself: "1:22:40" holds
            // the packets 2 and 40.
            int end = colon + 1 + Integer.parseInt(payload.substring(i, colon));
            String packet = payload.substring(colon + 1, end);
            i = end;
            // A ping (2) is answered with a pong (3).
            if (packet.equals("2")) out.add("3");
            if (!packet.startsWith("42")) continue;
            int json = packet.indexOf('[');
            JSONArray args;
            try {
                args = new JSONArray(packet.substring(json));
                // The last session to emit becomes the one send writes to.
                app = out;
                emitted.add(args);
                // The digits between 42 and the bracket are the ack id: 421["connectUser",...] has
                // id 1 and, with acks true, is answered with 431[true].
                String ack = packet.substring(2, json);
                Object value = acks.get(args.getString(0));
                if (!ack.isEmpty() && value != null) out.add("43" + ack + new JSONArray().put(value));
                Object[] reply = replies.get(args.getString(0));
                // The reply is queued right after the ack, so the app gets both in that order.
                if (reply != null) send((String) reply[0], Arrays.copyOfRange(reply, 1, reply.length));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static MockResponse payload(List<String> packets, String more) {
        StringBuilder body = new StringBuilder();
        // Each packet is framed as length:packet, counting chars; more appends one extra packet,
        // such as 40 or 6.
        for (String p : packets) body.append(p.length()).append(':').append(p);
        if (more != null) body.append(more.length()).append(':').append(more);
        return new MockResponse().setHeader("Content-Type", "text/plain; charset=UTF-8").setBody(body.toString());
    }
}

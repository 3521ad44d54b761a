/*
 * Gives every test a MockWebServer bound where the app's API base URL points, so the app's
 * Retrofit code reaches it unchanged. Before each test the server starts with a dispatcher that
 * records each request and answers from the answers map by path. After each test it shuts down and
 * the chat connection singleton is reset. Tests fill answers before triggering a call, pump the
 * main looper with await until the answer is handled, and read what the app sent with requestsTo
 * and form.
 */
package cl.melnevex.acelera;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import cl.melnevex.acelera.chat.ChatConnection;
import cl.melnevex.acelera.helpers.ApiUtils;
import cl.melnevex.acelera.models.UserInfo;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the app's tests: the REST server on the loopback port that acelera.api.url
 * names, answering each path with the JSON a test put in {@link #answers} (404 otherwise) and
 * keeping every request; a signed-in user; waiting for Retrofit's callbacks on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Maps a path without its query string to a JSON body; a path missing here gets a 404 with no
     * body.
     */
    protected final Map<String, String> answers = new HashMap<>();
    /**
     * Appended from the server's thread while tests read it, hence the synchronized list.
     */
    protected final List<RecordedRequest> requests = Collections.synchronizedList(new ArrayList<RecordedRequest>());
    protected MockWebServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                // The query string is cut off, so "/a.php?x=1" looks up "/a.php".
                String body = answers.get(request.getPath().replaceFirst("\\?.*", ""));
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        URI url = URI.create(ApiUtils.BASE_URL);
        // Binding to the base URL's own host and port is what routes the app's calls here.
        server.start(InetAddress.getByName(url.getHost()), url.getPort());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
        // A socket left trying to reach the chat port would join a later test's chat server.
        ChatConnection.getInstance().disconnect();
        ChatConnection.getInstance().removeAllObservers();
    }

    /** Stores a signed-in user as sign-up and login do, and loads it into UserInfo. */
    protected void signIn(int id, String name, String token) {
        // commit writes synchronously, so loadData right after it reads the new values.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("USER_ID", id).putString("USER_NAME", name).putString("TOKEN", token)
                .putBoolean("FIRST_TIME", false).commit();
        UserInfo.getInstance().loadData(context);
    }

    /** The requests made to a path such as "/login-manual.php", oldest first. */
    protected List<RecordedRequest> requestsTo(String path) {
        List<RecordedRequest> out = new ArrayList<>();
        // Iterating a synchronized list needs its lock held, or a request added meanwhile could
        // break the loop.
        synchronized (requests) {
            for (RecordedRequest request : requests) {
                // Paths are compared without their query string, as in the dispatcher.
                if (request.getPath().replaceFirst("\\?.*", "").equals(path)) out.add(request);
            }
        }
        return out;
    }

    /** The form fields of a url-encoded request, decoded. */
    protected static Map<String, String> form(RecordedRequest request) throws Exception {
        Map<String, String> out = new HashMap<>();
        // Reading a clone leaves the recorded body unread, so the same request can be parsed
        // again.
        for (String pair : request.getBody().clone().readUtf8().split("&")) {
            // A limit of 2 keeps any further '=' in the value: "a=1&b=c=d" gives a to 1 and b to
            // c=d; a pair with no '=' is skipped.
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) out.put(java.net.URLDecoder.decode(kv[0], "UTF-8"), java.net.URLDecoder.decode(kv[1], "UTF-8"));
        }
        return out;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // The limit is wall-clock time, checked between rounds.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling runs what Retrofit and other code posted to the main looper; the condition is
            // checked only after that.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            // The short sleep gives network threads time to deliver the next answer.
            Thread.sleep(20);
        }
        fail("condition not met in 10 s");
    }
}

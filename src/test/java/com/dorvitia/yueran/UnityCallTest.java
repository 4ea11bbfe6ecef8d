/*
 * Shared base for the tests that call MainUnityActivity and read its answers to Unity. Before each
 * test it launches a fresh activity and starts an HTTP server on a free loopback port, and it
 * stops the server after each test. answers() collects the logged messages for one receiver, and
 * await() polls them until one arrives on a given tag.
 */
package com.dorvitia.yueran;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Launches MainUnityActivity, serves HTTP on loopback, and reads what reaches Unity's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityCallTest {
    /**
     * UnityPlayer logs "gameObject.method: message" under the tag "Unity", so this prefix picks
     * out messages for this receiver. Stripping it leaves the "tag|result" text.
     */
    private static final String RECEIVER = "MainContextView.ReceiveNativeMessage: ";

    protected MainUnityActivity activity;
    protected HttpServer server;

    @Before
    public void launch() throws IOException {
        activity = Robolectric.buildActivity(MainUnityActivity.class).setup().get();
        // Port 0 lets the system choose a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    protected String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The answers that Unity's receiver got so far, each "tag|result", after the main looper ran.
     */
    protected static List<String> answers() {
        // Runs tasks posted to the main looper, so answers sent from background work are logged
        // before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> answers = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(RECEIVER)) answers.add(item.msg.substring(RECEIVER.length()));
        }
        return answers;
    }

    /**
     * Waits until an answer on the tag arrives, and returns it.
     */
    protected static String await(String tag) throws InterruptedException {
        // Polls up to 1000 times with 10 ms pauses, roughly ten seconds plus the time of each
        // pass, then fails with the answers seen so far.
        for (int i = 0; i < 1000; i++) {
            for (String answer : answers()) {
                if (answer.startsWith(tag + "|")) return answer;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer on " + tag + ": " + answers());
    }
}

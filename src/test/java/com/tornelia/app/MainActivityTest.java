/*
 * Robolectric tests drive MainActivity through its Capacitor bridge as a web page would, by
 * posting JSON messages to the androidBridge JavaScript interface and reading the WebView's last
 * evaluated JavaScript as the answer. Each test starts from a launched activity with the mic
 * granted, a recognition service resolvable, and listeners for the partial, final and error
 * events. Shadow speech recognizers let tests fire results and errors. The tests then advance the
 * main looper 350 ms to see whether the recognizer was destroyed and replaced. Permission prompts
 * are answered by calling onRequestPermissionsResult directly.
 */
package com.tornelia.app;

import static android.content.pm.PackageManager.*;
import static android.speech.RecognizerIntent.*;
import static android.speech.SpeechRecognizer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.speech.*;
import android.webkit.WebResourceRequest;

import com.getcapacitor.*;

import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/** Starts the app as the host does; calls NjSpeech as the page does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A recognition service counts as available only while the package manager resolves this
     * intent; the errors test empties it to force the unavailable error.
     */
    private static final Intent SERVICE = new Intent(RecognitionService.SERVICE_INTERFACE);
    private static final String MIC = Manifest.permission.RECORD_AUDIO;

    private ActivityController<MainActivity> host;
    private MainActivity activity;
    private Bridge bridge;

    @Before
    public void launch() throws Exception {
        host = Robolectric.buildActivity(MainActivity.class).setup();
        activity = host.get();
        bridge = activity.getBridge();
        // The mic is granted and a service is resolvable, so start goes straight to listening
        // unless a test changes this.
        shadowOf(activity.getApplication()).grantPermissions(MIC);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(SERVICE, new ResolveInfo());
        // Each listener's callbackId is its event name, which is how later event answers are
        // matched by assertAnswer.
        for (String event : new String[] { "partial", "final", "error" }) {
            call(event, "addListener", "{'eventName':'" + event + "'}");
        }
    }

    /** Posts a call as Capacitor's bridge does (' for " in JSON); returns the last answer. */
    private String call(String callbackId, String method, String options) throws Exception {
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(
                ("{'type':'message','callbackId':'" + callbackId + "','pluginId':'NjSpeech','methodName':'" + method
                        + "','options':" + options + "}").replace('\'', '"'));
        // The latch runs on the bridge's executor behind the posted message, so waiting up to 5 s
        // means the plugin call has been handled before the looper is idled.
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Idling runs the main-thread work the call posted, including the JavaScript that carries
        // the answer.
        return idle(0);
    }

    private String idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        // Only the latest script is kept, so each new answer overwrites the one before.
        return shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    }

    private static void assertAnswer(String answer, String callbackId, String fragment) {
        // Quotes are flipped so fragments can be written with single quotes, like the options
        // passed to call.
        String json = answer.replace('"', '\'');
        assertTrue(answer, json.contains("'callbackId':'" + callbackId + "'") && json.contains(fragment));
    }

    private static SpeechRecognizer latest() {
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    }

    private static Bundle results(String... texts) {
        Bundle b = new Bundle();
        b.putStringArrayList(RESULTS_RECOGNITION, new ArrayList<>(List.of(texts)));
        return b;
    }

    @Test
    public void launchRegistersNjSpeechAndServesThePage() throws Exception {
        assertNotNull(bridge.getPlugin("NjSpeech"));
        // A WebView asks for the start URL's root as "/".
        Uri start = Uri.parse(shadowOf(bridge.getWebView()).getLastLoadedUrl() + "/");
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { WebResourceRequest.class }, (p, m, a) -> m.getName().equals("getUrl") ? start : Map.of());
        byte[] page = bridge.getLocalServer().shouldInterceptRequest(request).getData().readAllBytes();
        assertTrue(new String(page, "UTF-8").contains("Capacitor.Plugins.NjSpeech"));
    }

    private String startAndAnswerMic(int answer) throws Exception {
        // The mic is denied first so start must request it, and it is granted only for a granted
        // answer so the permission state matches the result.
        shadowOf(activity.getApplication()).denyPermissions(MIC);
        call("start", "start", "{}");
        var request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MIC, request.requestedPermissions[0]);
        if (answer == PERMISSION_GRANTED) shadowOf(activity.getApplication()).grantPermissions(MIC);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { answer });
        return idle(0);
    }

    @Test
    public void startAsksForTheMicAndListensInTheGivenLanguageOrZhCn() throws Exception {
        assertAnswer(startAndAnswerMic(PERMISSION_GRANTED), "start", "'success':true");
        // With no lang option the recognizer intent carries zh-CN.
        assertEquals("zh-CN", shadowOf(latest()).getLastRecognizerIntent().getStringExtra(EXTRA_LANGUAGE));

        // The permission is already granted here, so this start needs no prompt.
        call("start", "start", "{'lang':'en-US'}");
        Intent intent = shadowOf(latest()).getLastRecognizerIntent();
        assertEquals("en-US", intent.getStringExtra(EXTRA_LANGUAGE));
        assertEquals(LANGUAGE_MODEL_FREE_FORM, intent.getStringExtra(EXTRA_LANGUAGE_MODEL));
        assertTrue(intent.getBooleanExtra(EXTRA_PARTIAL_RESULTS, false));
        assertEquals(1, intent.getIntExtra(EXTRA_MAX_RESULTS, 0));
    }

    @Test
    public void startIsRejectedWhenTheMicIsDenied() throws Exception {
        assertAnswer(startAndAnswerMic(PERMISSION_DENIED), "start", "'message':'mic-denied'");
        assertNull(latest());
    }

    /** The recogniser reports; checks if it is replaced 350 ms on; returns the answer sent, or null. */
    private String report(Consumer<ShadowSpeechRecognizer> event, boolean restarts) {
        SpeechRecognizer reporting = latest();
        // The previous script is kept to compare by identity; the same object means nothing new
        // was sent.
        String before = idle(0);
        event.accept(shadowOf(reporting));
        // 350 ms leaves time for a queued restart to run.
        String answer = idle(350);
        // A destroyed recognizer means listening restarted with a new one.
        assertEquals(restarts, shadowOf(reporting).isDestroyed());
        return answer == before ? null : answer;
    }

    @Test
    public void transcriptsArriveAsEventsAndListeningGoesOn() throws Exception {
        call("start", "start", "{}");
        assertAnswer(report(r -> r.triggerOnPartialResults(results("ni")), false), "partial", "{'text':'ni'}");
        assertAnswer(report(r -> r.triggerOnResults(results("ni hao")), true), "final", "{'text':'ni hao'}");
        // An empty partial sends nothing and keeps the recognizer, while an empty final sends
        // nothing but still restarts.
        assertNull(report(r -> r.triggerOnPartialResults(results()), false));
        assertNull(report(r -> r.triggerOnResults(new Bundle()), true));
    }

    @Test
    public void errorsAreReportedAndRestartUnlessDenied() throws Exception {
        call("start", "start", "{}");
        // Busy and server errors are both reported as busy and restart.
        for (int busy : new int[] { ERROR_RECOGNIZER_BUSY, ERROR_SERVER }) {
            assertAnswer(report(r -> r.triggerOnError(busy), true), "error", "{'error':'busy'}");
        }
        // No-match restarts without sending anything; a permission error is reported as denied and
        // does not restart.
        assertNull(report(r -> r.triggerOnError(ERROR_NO_MATCH), true));
        assertAnswer(report(r -> r.triggerOnError(ERROR_INSUFFICIENT_PERMISSIONS), false), "error",
                "{'error':'denied'}");

        SpeechRecognizer last = latest();
        // With no service resolvable, start answers on the error listener and creates no new
        // recognizer.
        shadowOf(activity.getPackageManager()).setResolveInfosForIntent(SERVICE, List.of());
        assertAnswer(call("start", "start", "{}"), "error", "{'error':'unavailable'}");
        assertSame(last, latest());
    }

    /**
     * This shadow makes every startListening throw, simulating a recognizer that cannot begin.
     */
    @Implements(className = "android.speech.SpeechRecognizerImpl")
    public static class FailingRecognizer extends ShadowSpeechRecognizerImpl {
        @Implementation
        protected void startListening(Intent intent) {
            throw new IllegalStateException("no audio");
        }
    }

    @Test
    @Config(shadows = FailingRecognizer.class)
    public void aFailedStartIsReportedAndNotRetried() throws Exception {
        assertAnswer(call("start", "start", "{}"), "error", "{'error':'start-fail'}");
        // After the failed start, 350 ms passes with no answer and no restart.
        assertNull(report(r -> {}, false));
    }

    @Test
    public void stopOrLeavingTheAppEndsListeningAndCancelsAQueuedRestart() throws Exception {
        // The test runs once ending with a stop call and once by destroying the activity.
        for (boolean leave : new boolean[] { false, true }) {
            call("start", "start", "{}");
            SpeechRecognizer listening = latest();
            // A final result queues a restart, which ending must cancel.
            shadowOf(listening).triggerOnResults(results("zai jian"));
            if (leave) host.destroy();
            else assertAnswer(call("stop", "stop", "{}"), "stop", "'success':true");
            assertTrue(shadowOf(listening).isDestroyed());
            idle(350);
            // After 350 ms no newer recognizer exists, so the queued restart never ran.
            assertSame(listening, latest());
        }
    }
}

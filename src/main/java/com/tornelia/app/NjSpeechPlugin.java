/*
 * Exposes start and stop commands to JavaScript and keeps speech recognition running by creating a
 * new recognizer after each session ends. start checks for the microphone permission or requests
 * it. begin then saves the language, sets active and posts startListening to the main thread. The
 * shared listener forwards partial and final text as events and, while active is set, schedules
 * another startListening. stop clears active so that queued restarts return early, then tears down
 * the recognizer on the main thread.
 */
package com.tornelia.app;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

/**
 * 原生长时语音识别插件。
 *
 *   - 用原生 SpeechRecognizer 实现“连续续录”：onResults/onError 收尾后 ~350ms 重启。
 *   - 申请录音权限；拒绝/不可用/繁忙等状态通过 notifyListeners 事件上报给 JS。
 *   - 结果是“说完一句即提交”粒度。
 *
 * 状态上报事件：
 *   - "final":   {"text": string}   识别到一句最终结果
 *   - "partial": {"text": string}   说话中临时结果
 *   - "error":   {"error": string}  'denied'(权限拒绝) | 'busy'(可重试) | 'unavailable' | 'start-fail'
 */
@CapacitorPlugin(
    name = "NjSpeech",
    permissions = {
        @Permission(alias = "mic", strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class NjSpeechPlugin extends Plugin {

    // rec is only touched on the main thread; active is the sole stop
    // signal checked by every queued start.
    private SpeechRecognizer rec = null;
    private boolean active = false;
    // startListening reads this on every restart, so a later start call with another lang changes
    // all sessions that follow.
    private String lang = "zh-CN";

    // SpeechRecognizer 必须在主线程操作；startListening 可能在 JS 插件线程被调用，全部切到主线程
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final RecognitionListener listener = new RecognitionListener() {
        @Override public void onReadyForSpeech(Bundle params) {}
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() {}

        // Returns the top hypothesis, or empty text when the bundle or its list is missing;
        // callers send no event for empty text.
        private String first(Bundle b) {
            if (b == null) return "";
            ArrayList<String> list = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            return (list != null && !list.isEmpty()) ? list.get(0) : "";
        }

        @Override public void onPartialResults(Bundle partialResults) {
            String t = first(partialResults);
            if (!t.isEmpty()) notifyListeners("partial", new JSObject().put("text", t));
        }

        @Override public void onResults(Bundle results) {
            String t = first(results);
            if (!t.isEmpty()) notifyListeners("final", new JSObject().put("text", t));
            // onResults ends the session, so without this restart listening would stop after one
            // sentence.
            if (active) restartDelayed();
        }

        @Override public void onError(int error) {
            if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                notifyListeners("error", new JSObject().put("error", "denied"));
                return; // 权限拒绝不重启，避免死循环
            }
            // 8=BUSY 4=SERVER：上报 busy；其余错误不上报。仍处于识别状态时继续重启
            if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY
                    || error == SpeechRecognizer.ERROR_SERVER) {
                notifyListeners("error", new JSObject().put("error", "busy"));
            }
            // Any other error code is not reported but still triggers a restart while active.
            if (active) restartDelayed();
        }

        @Override public void onEvent(int eventType, Bundle params) {}
    };

    @PluginMethod
    public void start(PluginCall call) {
        // When not granted, the call is kept and finished later by micPermResult instead of here.
        if (getPermissionState("mic") != PermissionState.GRANTED) {
            requestPermissionForAlias("mic", call, "micPermResult");
            return;
        }
        begin(call);
    }

    @PermissionCallback
    private void micPermResult(PluginCall call) {
        if (getPermissionState("mic") == PermissionState.GRANTED) {
            begin(call);
        } else {
            // A denial at the prompt rejects the call; the "denied" event comes only from a
            // recognizer error.
            call.reject("mic-denied");
        }
    }

    private void begin(PluginCall call) {
        // The call resolves right after posting, before recognition begins, so startup problems
        // reach JS only as error events.
        this.lang = call.getString("lang", "zh-CN");
        this.active = true;
        handler.post(this::startListening);
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        this.active = false;
        // A restart queued after this runnable sees active false and returns, and a recognizer
        // created before it is destroyed here.
        handler.post(() -> {
            if (rec != null) {
                try { rec.stopListening(); } catch (Exception ignored) {}
                try { rec.destroy(); } catch (Exception ignored) {}
                rec = null;
            }
        });
        call.resolve();
    }

    // Activity gone: stop restarting and free the microphone.
    @Override
    protected void handleOnDestroy() {
        this.active = false;
        if (rec != null) {
            try { rec.destroy(); } catch (Exception ignored) {}
            rec = null;
        }
    }

    private void startListening() {
        // This check is what turns pending delayed restarts into no-ops after stop or destroy.
        if (!active) return;
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            notifyListeners("error", new JSObject().put("error", "unavailable"));
            return;
        }
        // Each session uses a fresh recognizer, and the old one is destroyed first so that at most
        // one instance stays referenced.
        if (rec != null) {
            try { rec.destroy(); } catch (Exception ignored) {}
        }
        rec = SpeechRecognizer.createSpeechRecognizer(getContext());
        rec.setRecognitionListener(listener);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // Only one hypothesis is requested, which matches first reading index 0.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        try {
            rec.startListening(intent);
        } catch (Exception e) {
            notifyListeners("error", new JSObject().put("error", "start-fail"));
        }
    }

    // Restarts that were already posted are never removed from the handler; stop relies on the
    // active check in startListening instead.
    private void restartDelayed() {
        // ~350ms 后重启识别
        handler.postDelayed(this::startListening, 350L);
    }
}

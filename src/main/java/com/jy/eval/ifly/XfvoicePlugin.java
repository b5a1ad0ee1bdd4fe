/*
 * Provides voice dictation over a Flutter channel using the platform SpeechRecognizer. "start"
 * lazily creates one recognizer, keeps it, and starts listening in Mandarin free-form mode. "stop"
 * ends capture. The recognizer's callbacks come back to this object, which sends the top result or
 * the error code to Dart. Only onResults and onError produce output; every other listener callback
 * is empty.
 */
package com.jy.eval.ifly;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * 讯飞插件: voice dictation for Flutter. iFlytek's SDK is served by no registry, so dictation goes through the
 * platform's SpeechRecognizer: start / stop; the recognised text goes back as onResult, errors as onError.
 */
public class XfvoicePlugin implements MethodChannel.MethodCallHandler, RecognitionListener {
    public static final String CHANNEL = "com.jy.eval/xfvoice";

    private final Activity activity;
    private final MethodChannel channel;
    /**
     * Null until the first start, then reused by every later start and stop, with the listener
     * attached once.
     */
    private SpeechRecognizer recognizer;

    private XfvoicePlugin(Activity activity, MethodChannel channel) {
        this.activity = activity;
        this.channel = channel;
    }

    public static void registerWith(FlutterEngine flutterEngine, Activity activity) {
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(new XfvoicePlugin(activity, channel));
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("start".equals(call.method)) {
            if (recognizer == null) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
                recognizer.setRecognitionListener(this);
            }
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
            // Each start begins a new listening session with the same recognizer.
            recognizer.startListening(intent);
            // true only means listening was requested. The recognised text arrives later through
            // onResult.
            result.success(true);
        } else if ("stop".equals(call.method)) {
            if (recognizer != null) {
                // stopListening ends audio capture, but a final result or error can still arrive
                // through onResults or onError.
                recognizer.stopListening();
            }
            // Answers true even when start was never called and there is nothing to stop.
            result.success(true);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Only the first candidate is sent. An empty string is sent when the bundle holds no
        // candidates.
        channel.invokeMethod("onResult", texts == null || texts.isEmpty() ? "" : texts.get(0));
    }

    @Override
    public void onError(int error) {
        // The raw SpeechRecognizer error code is sent as an int, for Dart to interpret.
        channel.invokeMethod("onError", error);
    }

    /**
     * The remaining callbacks are required by RecognitionListener. Partial results and audio
     * levels are ignored.
     */
    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}

/*
 * Robolectric tests of two plugins driven through DartSide. File saving writes the given bytes
 * under external storage and replies with the path. Dictation wraps Android's SpeechRecognizer and
 * forwards its results and errors to Dart as method calls.
 */
package com.jy.eval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.jy.eval.file.FileSavePlugin;
import com.jy.eval.ifly.XfvoicePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    @Test
    public void saveFileWritesUnderJydsAndRepliesItsPath() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DartSide dart = new DartSide();
        byte[] bytes = "pdf bytes".getBytes("UTF-8");
        String path = (String) dart.call(FileSavePlugin.CHANNEL, "saveFile",
                DartSide.args("fileName", "report.pdf", "bytes", bytes)).value;
        // Files go to jyds/file under external storage and keep the given file name.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/jyds/file/report.pdf", path);
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(new File(path).toPath())));

        // A call without fileName is answered with the ARGUMENT_ERROR code.
        DartSide.Reply noName = dart.call(FileSavePlugin.CHANNEL, "saveFile", DartSide.args("bytes", bytes));
        assertEquals("ARGUMENT_ERROR", noName.errorCode);
    }

    @Test
    public void dictationSendsTheRecognisedTextAndErrorsToFlutter() {
        DartSide dart = new DartSide();
        // start replies true and starts the recogniser with a speech-recognition Intent.
        assertEquals(true, dart.call(XfvoicePlugin.CHANNEL, "start", null).value);
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getLastRecognizerIntent().getAction());

        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("车辆左前门受损")));
        // The recogniser's result is delivered to Dart as onResult with the recognised text, on
        // the plugin's own channel. channels and invoked are filled in step, so the same index
        // pairs a call with its channel.
        recognizer.triggerOnResults(results);
        assertEquals("车辆左前门受损", dart.invokedLast("onResult").arguments);
        assertEquals(XfvoicePlugin.CHANNEL, dart.channels.get(dart.invoked.size() - 1));

        assertEquals(true, dart.call(XfvoicePlugin.CHANNEL, "stop", null).value);
        // An error that arrives after stop is still forwarded as onError, carrying the error code.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(SpeechRecognizer.ERROR_NO_MATCH, dart.invokedLast("onError").arguments);
    }
}

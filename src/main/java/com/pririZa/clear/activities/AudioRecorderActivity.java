/*
 * A one-button recorder whose state is the recorder field: null means idle, non-null means
 * recording, and each click toggles between them. startRecording sets up a microphone AAC
 * recording into outputPath; if any step throws, the recorder is released and the screen stays
 * idle, so the next press retries. stopRecording sets RESULT_OK only when stop succeeds, then
 * always releases and finishes. Because setResult is called nowhere else, every other exit leaves
 * the default cancelled result. onDestroy releases a recorder still running when the screen goes
 * away.
 */
package com.pririZa.clear.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pririZa.clear.R;

import java.io.File;

/**
 * Records an AAC audio clip into the path given as the MediaStore.EXTRA_OUTPUT string extra. The
 * first press starts recording; the second stops it and returns RESULT_OK with that file's uri.
 * Leaving without a finished recording returns RESULT_CANCELED.
 */
public class AudioRecorderActivity extends Activity {
    private static final String TAG = "AudioRecorderActivity";
    private MediaRecorder recorder;
    private String outputPath;
    private Button recordBtn;
    private TextView statusTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_recorder);
        // The caller chooses the file; the recording is written straight to this path.
        outputPath = getIntent().getStringExtra(MediaStore.EXTRA_OUTPUT);
        recordBtn = (Button) findViewById(R.id.audio_recorder_button);
        statusTV = (TextView) findViewById(R.id.audio_recorder_status);
        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorder == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        });
    }

    private void startRecording() {
        recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, output format, encoder, output file,
            // prepare, then start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(outputPath);
            recorder.prepare();
            recorder.start();
            statusTV.setText("Recording...");
            recordBtn.setText("Stop");
        } catch (Exception e) {
            Log.e(TAG, "Could not start recording", e);
            // Released and cleared so the next press builds a fresh recorder instead of trying to
            // stop a broken one.
            recorder.release();
            recorder = null;
            statusTV.setText("Could not start recording");
        }
    }

    private void stopRecording() {
        try {
            // stop throws when no valid audio was captured, for example after a very short press;
            // setResult is then skipped and the result stays cancelled.
            recorder.stop();
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(new File(outputPath))));
        } catch (Exception e) {
            Log.e(TAG, "Could not stop recording", e);
        }
        // Release and finish run whether or not stop succeeded.
        recorder.release();
        recorder = null;
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers leaving mid-recording; no result is set, so the caller sees a cancellation.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}

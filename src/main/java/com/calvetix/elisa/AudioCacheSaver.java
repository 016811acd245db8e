package com.calvetix.elisa;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map in the AUDIO_CACHE extra as JSON to the file named by the FILENAME extra in the
 * app's files folder, and broadcasts SAVED or ERROR. AtomicFile keeps the old file until the new
 * one is complete.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.calvetix.elisa.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.calvetix.elisa.extra.AUDIO_CACHE";
    private static final String BROADCAST = "com.calvetix.elisa.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        Intent result = new Intent(BROADCAST + "SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        result.putExtra(EXTRA_FILENAME, filename);
        AtomicFile file = new AtomicFile(getFileStreamPath(filename));
        FileOutputStream out = null;
        try {
            byte[] bytes = cache.toJson().getBytes(StandardCharsets.UTF_8);
            out = file.startWrite();
            out.write(bytes);
            file.finishWrite(out);
        } catch (IOException | JSONException e) {
            if (out != null) {
                file.failWrite(out);
            }
            result.setAction(BROADCAST + "ERROR");
        }
        sendBroadcast(result);
    }
}

package com.calvetix.elisa;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache file named by the FILENAME extra from the app's files folder and broadcasts
 * LOADED with the map in AUDIO_CACHE, or ERROR when the file cannot be read.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.calvetix.elisa.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.calvetix.elisa.extra.AUDIO_CACHE";
    private static final String BROADCAST = "com.calvetix.elisa.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // the map names the user's tracks and files: keep it inside the app
        result.setPackage(getPackageName());
        result.putExtra(EXTRA_FILENAME, filename);
        try {
            AudioCacheMap cache;
            try {
                byte[] bytes = new AtomicFile(getFileStreamPath(filename)).readFully();
                cache = AudioCacheMap.fromJson(new String(bytes, StandardCharsets.UTF_8));
            } catch (FileNotFoundException e) {
                // Nothing saved yet (first run): start with an empty cache. Loading it still
                // counts, so the service saves to this file later.
                cache = new AudioCacheMap();
            }
            cache.setCacheDirectory(AudioCacheMap.directoryIn(this));
            result.setAction(BROADCAST + "LOADED");
            result.putExtra(EXTRA_AUDIO_CACHE, cache);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException: an unknown status name
            result.setAction(BROADCAST + "ERROR");
        }
        sendBroadcast(result);
    }
}

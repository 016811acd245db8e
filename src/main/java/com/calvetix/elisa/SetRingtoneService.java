package com.calvetix.elisa;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (a bundled asset
 * inside the playlist folder, or a remote file) into the shared folder for that sound type, adds
 * it to the media store and sets it as the default. Ends with a RINGTONE_SET broadcast
 * (RINGTONE_TYPE, RINGTONE_URI) or an ERROR broadcast (RINGTONE_TYPE, ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.calvetix.elisa.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.calvetix.elisa.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.calvetix.elisa.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_URI = "com.calvetix.elisa.SetRingtoneService.RINGTONE_URI";
    public static final String ERROR_MESSAGE = "com.calvetix.elisa.SetRingtoneService.ERROR_MESSAGE";
    public static final String RINGTONE_SET = "com.calvetix.elisa.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.calvetix.elisa.SetRingtoneService.ERROR";
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Defaults to TYPE_RINGTONE when no type is given; an unknown value fails in setSound and
        // ends in ERROR.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri = setSound(intent.getParcelableExtra(AUDIO_ITEM),
                    intent.getStringExtra(AUDIO_FOLDER), type);
            result = new Intent(RINGTONE_SET);
            // uri is never null here, because setSound throws instead of returning null.
            result.putExtra(RINGTONE_URI, uri.toString());
        } catch (Exception e) {
            // any failure (storage, network, media store, settings) ends the same way
            result = new Intent(ERROR);
            // toString keeps the exception class, so a null message still gives some text.
            result.putExtra(ERROR_MESSAGE, e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        // Both outcomes carry the type, so receivers can tell which sound it was.
        result.putExtra(RINGTONE_TYPE, type);
        sendBroadcast(result);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException("Unknown sound type " + type);
        }

        // The file keeps the name of the track's file (last path segment of the asset or URL).
        String name = Uri.parse(item.url).getLastPathSegment();
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // An existing file with this name is overwritten.
        File file = new File(dir, name);
        // Opened before the output file, so a failed download or a missing asset creates no empty
        // file.
        InputStream in = open(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The nested finally blocks close both streams even when the copy throws.
                out.close();
            }
        } finally {
            in.close();
        }

        ContentValues values = new ContentValues();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q the media store places files by relative path and name; DATA is read-only.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        } else {
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Guessed from the file extension; null when the extension is unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of the three flags is true, the one matching type.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // insert returns null when the provider rejects the row; that becomes an ERROR broadcast.
        if (uri == null) {
            throw new IOException("The media store did not take " + file);
        }

        // If this throws, the copied file and its media store row stay in place.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    /** The track's bytes: from the APK assets (inside the playlist folder) or over HTTP. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(Playlist.assetPath(folder, item.url));
        }
        // A non-asset URL must be http or https; any other scheme fails the cast and ends in
        // ERROR.
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        // Each timeout is 15 s; the read timeout applies to each read, not to the whole download.
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // getInputStream throws for an HTTP error status
        return connection.getInputStream();
    }
}

/*
 * Runs on IntentService's worker thread, one intent at a time, turning an AudioItem into a system
 * sound. It opens the track's audio, copies it into a public sound folder, either through a
 * MediaStore stream from Android 10 on or as a file registered by path before it, and then sets
 * the result as the default for the requested type. result starts as ERROR and becomes
 * RINGTONE_SET only after every step succeeds. Any IOException or RuntimeException, such as a
 * missing AUDIO_ITEM extra, therefore ends in the ERROR broadcast.
 */
package com.callador.kicaumania;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it into the matching public
 * folder (Ringtones, Notifications or Alarms), registers the copy in MediaStore as that kind of
 * sound and makes it the default. Then it broadcasts RINGTONE_SET, or ERROR when any step failed.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.callador.kicaumania.SetRingtoneService.";
    /** The AudioItem to set. */
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The playlist folder that asset names are relative to; may be null or empty. */
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            String folder = intent.getStringExtra(AUDIO_FOLDER);
            // An intent without the extra sets the ringtone.
            int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

            // Any type other than alarm or notification, including an unexpected value, goes to
            // Ringtones.
            String directory = (type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES);
            // The copy is named after the uri's last segment: "birds/kicau.mp3" becomes
            // "kicau.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            InputStream in = open(item, folder);

            ContentValues values = new ContentValues();
            // An empty or null track title falls back to the file name.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            // Exactly one of the three flags is true for the three known types; for any other type
            // value none is set.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on, MediaStore places the file itself and hands out a stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The row is inserted first and the audio then streamed into the uri it returns,
                // so the copy happens only when MediaStore accepted the row.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(in, resolver.openOutputStream(uri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                // Before Android 10 the file is written first, and the row then points at it
                // through DATA.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri == null) {
                // In the Android 10+ branch the input was never handed to copy, so it is closed
                // here before failing.
                in.close();
                throw new IOException("MediaStore refused " + name);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Sent through LocalBroadcastManager, so only receivers in this process hear it, and their
        // filters must include CATEGORY_DEFAULT to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * The track's audio: an asset inside the playlist folder, an http(s) URL or a file path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are resolved inside the playlist folder when one is given.
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
            return new URL(item.uri).openStream();
        }
        // Any uri that is neither an asset nor http(s) is opened as a local file path.
        return new FileInputStream(item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Both streams are closed even when a read or write fails.
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, n);
            }
        }
    }
}

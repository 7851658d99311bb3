/*
 * Robolectric tests of SetRingtoneService. An AudioItem naming a file in the asset folder is sent
 * with a ringtone type, and the tests check the broadcast and the system default. listen() records
 * RINGTONE_SET and ERROR actions before each test. set() starts the service and pumps AndroidHost
 * so the broadcasts arrive before the assertions.
 */
package com.callador.kicaumania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The first test reads tone_1.ogg from this folder, so the service must copy from the same
     * place.
     */
    private static final String FOLDER = "Audio206195/playlist_682254_672437_206195";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        AndroidHost.start();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service as a screen's row menu does. */
    private void set(String file, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.callador.kicaumania.SetRingtoneService.AUDIO_ITEM",
                new AudioItem(file, "Tone 1", "A tone", AudioItem.MediaType.ASSET));
        intent.putExtra("com.callador.kicaumania.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        // type is a RingtoneManager TYPE_ constant, which picks the kind of default that gets set.
        intent.putExtra("com.callador.kicaumania.SetRingtoneService.RINGTONE_TYPE", type);
        app.startService(intent);
        AndroidHost.pump();
    }

    @After
    public void tearDown() {
        AndroidHost.stop();
    }

    @Test
    public void anAssetBecomesTheDefaultNotificationSound() throws Exception {
        set("tone_1.ogg", RingtoneManager.TYPE_NOTIFICATION);

        // Exactly one broadcast, RINGTONE_SET, with no ERROR.
        assertEquals(List.of(SetRingtoneService.RINGTONE_SET), broadcasts);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        ContentResolver resolver = app.getContentResolver();
        // The new default is a media row flagged as a notification and not a ringtone, stored
        // under the notifications directory.
        try (Cursor row = resolver.query(sound, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
            assertEquals("Tone 1", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))
                    .startsWith(Environment.DIRECTORY_NOTIFICATIONS));
        }
        byte[] asset = readAll(app.getAssets().open(FOLDER + "/tone_1.ogg"));
        // The stored sound must hold the same bytes as the asset.
        assertArrayEquals(asset, readAll(resolver.openInputStream(sound)));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        // try-with-resources closes the stream even when reading throws.
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    @Test
    public void aMissingFileIsAnError() {
        set("missing.ogg", RingtoneManager.TYPE_ALARM);

        // missing.ogg is not in FOLDER, so only ERROR arrives and no alarm default is written.
        assertEquals(List.of(SetRingtoneService.ERROR), broadcasts);
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }
}

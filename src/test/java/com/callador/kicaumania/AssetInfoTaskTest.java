/*
 * Checks that AssetInfoTask reads an asset's tags off the UI thread and delivers them only when
 * the main looper runs. A tagged asset yields its tags, with the album-artist and date fallbacks
 * applied. A source whose retriever throws yields null.
 */
package com.callador.kicaumania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AssetInfoTaskTest {
    /**
     * A tone bundled with the app; the shadow retriever's answers are keyed to its descriptor,
     * offset and length.
     */
    private static final String TONE = "Audio206195/playlist_682254_672437_206195/tone_1.ogg";

    /**
     * Keeps every callback value, null included, so an empty list means no delivery.
     */
    private final List<TrackInfo> results = new ArrayList<>();

    private void read(AssetFileDescriptor afd) throws Exception {
        AssetInfoTask task = new AssetInfoTask(results::add);
        task.execute(afd);
        // get() waits for the background work only; the result still waits on the main looper,
        // which the next assertion relies on.
        task.get();
        assertEquals("delivered on the UI thread only", 0, results.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
    }

    private static DataSource source(AssetFileDescriptor afd) {
        // Built from the same descriptor, offset and length, the form under which the shadow
        // retriever looks up what was registered.
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Test
    public void readsTheTagsOfAnAsset() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(TONE);
        ShadowMediaMetadataRetriever.addMetadata(source(afd), MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
        // Only album artist and date are given, so artist and year in the result come from
        // TrackInfo.read's fallbacks.
        ShadowMediaMetadataRetriever.addMetadata(source(afd), MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Wren");
        ShadowMediaMetadataRetriever.addMetadata(source(afd), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Garden");
        ShadowMediaMetadataRetriever.addMetadata(source(afd), MediaMetadataRetriever.METADATA_KEY_DATE, "2024");
        read(afd);

        TrackInfo info = results.get(0);
        assertEquals("Dawn", info.title);
        assertEquals("Wren", info.artist);
        assertEquals("Garden", info.album);
        assertEquals("2024", info.year);
    }

    @Test
    public void anUnreadableAssetGivesNull() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(TONE);
        // The retriever throws for this source, and the test expects the task to deliver null for
        // it.
        ShadowMediaMetadataRetriever.addException(source(afd), new IllegalArgumentException("not audio"));
        read(afd);

        assertNull(results.get(0));
    }
}

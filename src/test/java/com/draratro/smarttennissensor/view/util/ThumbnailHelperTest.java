/*
 * Fakes a clip through ShadowMediaMetadataRetriever and checks that ThumbnailHelper writes a
 * non-empty thumbnail for a time inside a clip shorter than a second.
 */
package com.draratro.smarttennissensor.view.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** A recorded clip gets its thumbnail at the first shot, also within the first second. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThumbnailHelperTest {
    @Test
    public void thumbnailAtShotInFirstSecond() {
        Application app = RuntimeEnvironment.getApplication();
        String video = new File(app.getCacheDir(), "clip.mp4").getPath();
        // 800 ms, so the clip is under a second long.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "800");
        // Frame times are in microseconds: 500 * 1000 is 500 ms, the time asked for below.
        ShadowMediaMetadataRetriever.addFrame(video, 500 * 1000L,
                Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));

        String thumb = new ThumbnailHelper(app).createThumbnailAtTime(video, app.getCacheDir().getPath(), 500);

        // The thumbnail keeps the clip's base name with a .jpg extension, in the given directory.
        assertEquals(new File(app.getCacheDir(), "clip.jpg").getPath(), thumb);
        assertTrue(new File(thumb).length() > 0);
    }
}

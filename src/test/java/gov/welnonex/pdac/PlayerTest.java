/*
 * Drives the video player screen with Robolectric's media player shadow. A bundled clip is copied
 * to the cache folder and registered with the shadow, the screen is started with its path, and
 * window focus is given. The buttons are then checked through the MediaPlayer read from the
 * screen's field.
 */
package gov.welnonex.pdac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;

import com.bj.android.util.CodeUtils;

import gov.welnonex.pdac.activity.PlayActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class PlayerTest extends AppTestBase {

    @Test
    public void playerPlaysPausesReplaysAndStopsTheVideo() throws Exception {
        File video = new File(app().getCacheDir(), "1.mp4");
        // The shadow needs media info for the source path; this one is 1000 ms long and ready
        // after no delay.
        CodeUtils.copyResourcesToDB(app(), R.raw.v_1, video.getPath());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        PlayActivity player = start(PlayActivity.class, new Intent().putExtra("mp4_path", video.getPath()));
        // Playback is checked only after focus is given, and it is already running at that point.
        player.onWindowFocusChanged(true);
        MediaPlayer media = ReflectionHelpers.getField(player, "mediaPlayer");
        assertTrue(media.isPlaying());
        // The pause button toggles: the first tap pauses and the second resumes.
        player.findViewById(R.id.pausebutton).performClick();
        assertFalse(media.isPlaying());
        player.findViewById(R.id.pausebutton).performClick();
        assertTrue(media.isPlaying());
        player.findViewById(R.id.stopbutton).performClick();
        assertFalse(media.isPlaying());
        // Reset after stop plays again from position 0.
        player.findViewById(R.id.resetbutton).performClick();
        assertTrue(media.isPlaying());
        assertEquals(0, media.getCurrentPosition());
    }

    @Test
    public void playerToastsAMissingFile() {
        PlayActivity player = start(PlayActivity.class, new Intent().putExtra("mp4_path", "/no/such.mp4"));
        player.onWindowFocusChanged(true);
        // A path that does not exist gives this toast once focus arrives.
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
    }
}

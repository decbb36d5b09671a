/*
 * Exercises CodeUtils and BitmapUtil against the servers that AppTestBase starts. It covers HTTP
 * GET and POST, URI component coding, number and emptiness checks, photo stretching and framing,
 * copying raw resources, and bitmap loading from disk and URL. NATIVE graphics mode gives
 * Robolectric's bitmaps real pixels, which the pixel checks rely on.
 */
package gov.welnonex.pdac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bj.android.util.CodeUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CodeUtilsTest extends AppTestBase {

    @Test
    public void getAndPostReachTheServersAndFailuresGiveAnEmptyString() {
        // A GET on the category search URL returns the page body; only a known substring of it is
        // checked.
        assertTrue(CodeUtils.getUrl(DataUtils.searchCategUrl + "C").contains("持續進修課程"));
        // The two-argument form sends the buffer as a POST body; its effect is checked through the
        // push server's stored status for device-9, not through the response.
        CodeUtils.getUrl("http://push.example:90/api.php?m=Device&a=Register",
                new StringBuffer("DeviceToken=device-9&Status=active&Lang=pt"));
        assertEquals("active", push.status("device-9"));
        // Both request forms return "" rather than throwing for a path the portal does not serve.
        assertEquals("", CodeUtils.getUrl(portal.baseUrl() + "/no-such-page"));
        assertEquals("", CodeUtils.getUrl(portal.baseUrl() + "/no-such-page", new StringBuffer("a=b")));
    }

    @Test
    public void uriComponentsKeepPlusAndSpaceApart() {
        // A space becomes %20 and a plus becomes %2B, so the two stay distinct after encoding;
        // null encodes to "".
        assertEquals("a%20b%2Bc", CodeUtils.encodeURIComponent("a b+c"));
        assertEquals("", CodeUtils.encodeURIComponent(null));
        // Decoding leaves a literal + alone, so "a%20b+c" gives "a b+c".
        assertEquals("a b+c", CodeUtils.decodeURIComponent("a%20b+c"));
        assertEquals("澳門", CodeUtils.decodeURIComponent(CodeUtils.encodeURIComponent("澳門")));
        // A %u escape is dropped whole rather than decoded, as the expected "ab" shows.
        assertEquals("ab", CodeUtils.decodeURIComponent("a%u4E2Db"));
    }

    @Test
    public void checksForNumbersAndEmptiness() {
        // Accepted forms have an optional minus, optional digits, an optional point and digits at
        // the end; "5." without digits after the point, a lone "-", a leading space, empty and
        // null are all rejected.
        for (String number : new String[]{"-5", "12", ".5", "-.5", "3.14"}) {
            assertTrue(number, CodeUtils.isNumber(number));
        }
        for (String other : new String[]{"5.", "-", " 5", "", null}) {
            assertFalse(other, CodeUtils.isNumber(other));
        }
        // Strings that are only whitespace count as empty, and collections are judged by size.
        assertTrue(CodeUtils.isEmpty(" \t"));
        assertTrue(CodeUtils.isNotEmpty(" x "));
        assertTrue(CodeUtils.isEmpty(new ArrayList()));
        assertTrue(CodeUtils.isNotEmpty(Arrays.asList(1)));
    }

    @Test
    public void photosAreStretchedOrFramedKeepingTheirShape() {
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // Stretching 400x300 to 100x50 ignores the aspect ratio, so the red fill reaches the far
        // corner (99, 49).
        Bitmap stretched = CodeUtils.createPhoto(100, 50, photo);
        assertEquals(100, stretched.getWidth());
        assertEquals(Color.RED, stretched.getPixel(99, 49));
        // Framing 400x300 into 200x200 keeps the 4:3 shape. The photo is scaled to 200x150 and
        // centred with 25 transparent rows above and below, so y 20 and 180 are transparent while
        // y 30 and 170 are red.
        Bitmap framed = CodeUtils.createFramedPhoto(200, 200, photo);
        assertEquals(200, framed.getHeight());
        assertEquals(0, Color.alpha(framed.getPixel(100, 20)));
        assertEquals(Color.RED, framed.getPixel(100, 30));
        assertEquals(Color.RED, framed.getPixel(100, 170));
        assertEquals(0, Color.alpha(framed.getPixel(100, 180)));
    }

    @Test
    public void rawCopiesAndBitmapsFromDiskAndUrl() throws Exception {
        File copy = new File(app().getCacheDir(), "ad.jpg");
        CodeUtils.copyResourcesToDB(app(), R.raw.ad_39100, copy.getPath());
        // The copy's length sizes the buffer that the raw resource is read into, so the byte
        // compare also checks that the copy is complete.
        byte[] bundled = new byte[(int) copy.length()];
        app().getResources().openRawResource(R.raw.ad_39100).read(bundled);
        assertArrayEquals(bundled, Files.readAllBytes(copy.toPath()));

        // A second load of the same path returns the same Bitmap instance, so results are cached
        // by path; a missing file gives null.
        Bitmap fromDisk = CodeUtils.getDiskBitmap(copy.getPath());
        assertEquals(320, fromDisk.getWidth());
        assertSame(fromDisk, CodeUtils.getDiskBitmap(copy.getPath()));
        assertNull(CodeUtils.getDiskBitmap(copy.getPath() + ".none"));
        // With 4 as the last argument, the 320-pixel-wide image is expected to load 80 pixels
        // wide.
        assertEquals(320, BitmapUtil.ReadBitmapById(app(), R.raw.ad_39100, 4).getWidth() * 4);
        assertSame(BitmapUtil.getDiskBitmap(copy.getPath()), BitmapUtil.getDiskBitmap(copy.getPath()));

        String image = portal.baseUrl() + "/img/image_39646.jpg";
        // URL images are fetched from the portal; returnBitMap also returns one instance per URL,
        // and a string that is not a URL gives null.
        assertEquals(180, CodeUtils.getBitmapByUrl(image).getHeight());
        assertSame(CodeUtils.returnBitMap(image), CodeUtils.returnBitMap(image));
        assertNull(CodeUtils.returnBitMap("no url"));
    }
}

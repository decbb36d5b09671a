/*
 * Decodes bitmaps either from raw resources, optionally downsampled, or from files on storage.
 * File-decoded bitmaps are kept in a static map keyed by path, so later requests for the same path
 * return the same object without decoding again.
 */
package gov.welnonex.pdac;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 缓存
 */
public class BitmapUtil {

    private static Map<String, Bitmap> bitmapMap = new HashMap<>();

    /**
     * A null inSampleSize keeps the default full-size decode; e.g. 4 decodes at a quarter of the
     * width and height. The stream is closed in finally even when decoding throws, and close
     * errors are ignored.
     */
    public static Bitmap ReadBitmapById(Context context, int resId, Integer inSampleSize) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        if (inSampleSize != null) {
            opt.inSampleSize = inSampleSize;
        }
        InputStream is = context.getResources().openRawResource(resId);
        try {
            return BitmapFactory.decodeStream(is, null, opt);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * 获取存储卡上的BitMap
     *
     * @param filePath
     */
    public static Bitmap getDiskBitmap(String filePath) {
        // A cache hit returns at once without checking whether the file still exists or has
        // changed.
        Bitmap bitmap = bitmapMap.get(filePath);
        if (bitmap != null) {
            return bitmap;
        }
        // A missing file or a decode failure leaves bitmap null; null is not cached, so a later
        // call tries the file again.
        try {
            if (new File(filePath).exists()) {
                bitmap = BitmapFactory.decodeFile(filePath);
            }
        } catch (Exception e) {
        }
        if (bitmap != null) {
            bitmapMap.put(filePath, bitmap);
        }
        return bitmap;
    }

}

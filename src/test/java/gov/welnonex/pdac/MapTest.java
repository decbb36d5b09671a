/*
 * Checks that the map screen converts a GPS point, puts one titled marker on it and moves the
 * camera there at zoom 15. The shadow below stands in for the two AMap calls, and the assertions
 * read the values it kept.
 */
package gov.welnonex.pdac;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import gov.welnonex.pdac.activity.MapActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** AMap's engine is native and does not draw here: its camera and marker calls are recorded. */
@Config(shadows = MapTest.ShadowAMap.class, instrumentedPackages = "com.amap.api.maps")
public class MapTest extends AppTestBase {

    @Implements(AMap.class)
    public static class ShadowAMap {
        /**
         * These fields are static because Robolectric creates the shadow instance itself. They
         * hold the last call's values until another call replaces them.
         */
        static CameraPosition camera;
        static MarkerOptions marker;

        @Implementation
        protected void animateCamera(CameraUpdate update, long duration, AMap.CancelableCallback callback) {
            // Only the target position and zoom are kept; the duration and callback are ignored,
            // so the callback is never run.
            camera = update.getCameraUpdateFactoryDelegate().cameraPosition;
        }

        @Implementation
        protected Marker addMarker(MarkerOptions options) {
            marker = options;
            // No Marker is built, and the screen gets null back from addMarker.
            return null;
        }
    }

    @Test
    public void mapMarksTheConvertedPointWithTheCameraAtZoom15() {
        start(MapActivity.class, new Intent().putExtra("location", new double[]{22.1946, 113.5452})
                .putExtra("location_name", "海濱職業技能培訓中心"));
        // GPS to the map's own coordinates moves the point by a few hundred metres
        assertEquals(22.1917, ShadowAMap.marker.getPosition().latitude, 0.001);
        // The marker sits about 0.003 below the given latitude and 0.005 east of the given
        // longitude, and the 0.001 tolerance allows for rounding.
        assertEquals(113.5503, ShadowAMap.marker.getPosition().longitude, 0.001);
        assertEquals("海濱職業技能培訓中心", ShadowAMap.marker.getTitle());
        // The camera target is the marker's own converted point, not the raw GPS one.
        assertEquals(ShadowAMap.marker.getPosition(), ShadowAMap.camera.target);
        assertEquals(15f, ShadowAMap.camera.zoom, 0f);
    }
}

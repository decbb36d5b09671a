/*
 * Shows one place on a map: the intent's GPS latitude and longitude are converted to the map's
 * coordinate system, the camera animates there, and a fixed marker titled with the place name is
 * added. Each lifecycle callback is forwarded to the MapView, which the map library needs to
 * create, save, resume, pause and release the map.
 */
package gov.welnonex.pdac.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;

import gov.welnonex.pdac.ActivityUtils;
import gov.welnonex.pdac.R;
import gov.welnonex.pdac.base.BasisRoboActivity;

import roboguice.inject.InjectView;

public class MapActivity extends BasisRoboActivity {

    @InjectView(R.id.map)
    MapView mMapView;
    AMap aMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_map);
        String lang = ActivityUtils.getLanguage(this);
        if (lang.equals("zh_TW")) {
            ActivityUtils.setTitle(this, R.drawable.c_img_title_location);
        } else {
            ActivityUtils.setTitle(this, R.drawable.p_img_title_location);
        }
        ActivityUtils.onBarBack(this);
        // The MapView must receive the saved state before the map is used below.
        mMapView.onCreate(savedInstanceState);
        // Requires a two-element array with [0] latitude and [1] longitude; a missing extra makes
        // the next lines throw.
        double[] location = getIntent().getDoubleArrayExtra("location");
        String location_name = getIntent().getStringExtra("location_name");

        LatLng sourceLatLng = new LatLng(location[0], location[1]);
        CoordinateConverter converter = new CoordinateConverter(this);
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(sourceLatLng);
        // Converted from the GPS frame because the camera and marker take the map's own
        // coordinates.
        LatLng desLatLng = converter.convert();
        if (aMap == null) {
            aMap = mMapView.getMap();
            // Zoom 15 with no rotation or tilt, animated over 1000 ms.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(desLatLng).zoom(15).bearing(0).tilt(0).build();

            aMap.animateCamera(
                    CameraUpdateFactory.newCameraPosition(cameraPosition),
                    1000, null);

            Bitmap orgBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.location_icon);

            // Copying with true gives a mutable ARGB_8888 bitmap for the marker icon.
            Bitmap bmp = orgBitmap.copy(Bitmap.Config.ARGB_8888, true);

            //添加Marker点
            aMap.addMarker(new MarkerOptions()
                    .position(desLatLng)
                    .title(location_name)
                    .visible(true)
                    .icon(BitmapDescriptorFactory.fromBitmap(bmp))
                    .draggable(false));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }
}

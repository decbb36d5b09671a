/*
 * Shows one ImageView page per ad entry in a ViewPager. Each entry is a Map: its "subpicurl" image
 * is loaded through the Universal Image Loader singleton, and its "url" is stored as the view's
 * tag. A single click listener is shared by every page, and it receives the clicked ImageView,
 * whose tag carries that entry's url. The page object returned by instantiateItem is the view
 * itself, so isViewFromObject compares identity and destroyItem casts the object back to a View.
 */
package gov.welnonex.pdac.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.List;
import java.util.Map;

public class ImageAdapter extends PagerAdapter {

    /**
     * Each element must be a Map with "url" and "subpicurl" entries. getCount reads its size, so
     * the list must not be null.
     */
    private List adList;
    private Context context;
    private String langsel;
    private DisplayImageOptions options;
    private View.OnClickListener onClickListener;
    private int ad_content_height;

    public ImageAdapter(Context context, List adList, DisplayImageOptions options,
                        View.OnClickListener onClickListener) {

        this.adList = adList;
        this.context = context;
        this.options = options;
        this.onClickListener = onClickListener;
    }

    @Override
    public int getCount() {
        return adList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // Works because instantiateItem returns the ImageView itself as the page object.
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int index) {

        // A new view is built for every page, with no recycling. It is added to the container
        // before returning, as PagerAdapter expects.
        final ImageView imageview = new ImageView(context);
        container.addView(imageview);
        Map ad_map = (Map) adList.get(index);
        imageview.setTag(ad_map.get("url"));
        imageview.setOnClickListener(onClickListener);

        // Loading is asynchronous. The scale type switches to FIT_XY only in onLoadingComplete, so
        // whatever the view shows before then keeps the ImageView's default scale type.
        ImageLoader.getInstance().displayImage((String) ad_map.get("subpicurl"), imageview, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                                        FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {

                imageview.setScaleType(ImageView.ScaleType.FIT_XY);

            }
        });


        return imageview;
    }
}

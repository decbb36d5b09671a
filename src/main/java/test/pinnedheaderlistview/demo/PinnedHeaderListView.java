package test.pinnedheaderlistview.demo;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that keeps a header view drawn over its top. The adapter (CustomAdapter) keeps the
 * header's text on the section of the first visible row.
 */
public class PinnedHeaderListView extends ListView {

    private View mHeaderView;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPinnedHeader(View view) {
        mHeaderView = view;
        invalidate();
    }

    public View getPinnedHeader() {
        return mHeaderView;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The header is not a child of the list: it is measured and laid out here each time, so
        // a new text on it shows at the next draw.
        if (mHeaderView != null && getChildCount() > 0) {
            mHeaderView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mHeaderView.layout(0, 0, getWidth(), mHeaderView.getMeasuredHeight());
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }
}

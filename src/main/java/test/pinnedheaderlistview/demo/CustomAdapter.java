/*
 * Drives a checkable, sectioned list of ItemEntity rows on a PinnedHeaderListView. The adapter
 * builds the rows, handles row clicks, and, once it is registered as the list's scroll listener,
 * retitles the list's pinned header. Sections are runs of equal titles in list order, so the data
 * must already be grouped by title for each section to get a single heading. Clicks change checks
 * in the shared list and redraw every row through notifyDataSetChanged.
 */
package test.pinnedheaderlistview.demo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import gov.welnonex.pdac.R;

import java.util.List;

/**
 * Adapter and scroll listener of the agency picker: a checkable row per agency, a section heading
 * where the course type changes, and the list's pinned header kept on the type of the top row.
 * Row 0 is "all": checking it clears the other rows, checking another row clears it.
 */
public class CustomAdapter extends BaseAdapter implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    private List<ItemEntity> mData;
    private LayoutInflater mInflater;
    private PinnedHeaderListView mListView;

    public CustomAdapter(Context context, List<ItemEntity> data, PinnedHeaderListView listView) {
        mData = data;
        mInflater = LayoutInflater.from(context);
        mListView = listView;
        // Only the click listener is set here; onScroll runs only if the caller also passes this
        // adapter to setOnScrollListener.
        listView.setOnItemClickListener(this);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listview_item, parent, false);
        }
        ItemEntity item = mData.get(position);
        TextView header = (TextView) convertView.findViewById(R.id.header_text);
        // A heading shows where a row's title differs from the row before it: for titles A, A, B,
        // rows 0 and 2 show a heading and row 1 hides it.
        boolean sectionStart = position == 0
                || !item.getTitle().equals(mData.get(position - 1).getTitle());
        // Visibility, text and check are all set on every call, because convertView may be a
        // recycled row from another position.
        header.setVisibility(sectionStart ? View.VISIBLE : View.GONE);
        header.setText(item.getTitle());
        CheckBox check = (CheckBox) convertView.findViewById(R.id.item_check);
        check.setText(item.getContent());
        check.setChecked(item.getCheck());
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ItemEntity item = mData.get(position);
        // Unchecking a row changes no other row, so every row can end up unchecked.
        item.setCheck(!item.getCheck());
        if (item.getCheck()) {
            // Example: with rows 1 and 3 checked, checking row 0 leaves only row 0 checked;
            // checking row 2 after that clears row 0.
            if (position == 0) {
                for (int i = 1; i < mData.size(); i++) {
                    mData.get(i).setCheck(false);
                }
            } else {
                mData.get(0).setCheck(false);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        View header = mListView.getPinnedHeader();
        // Skips the update until a header has been set, and when the first visible index falls
        // outside mData.
        if (header != null && firstVisibleItem < mData.size()) {
            ((TextView) header.findViewById(R.id.header_text))
                    .setText(mData.get(firstVisibleItem).getTitle());
            // The header is not a child of the list and is drawn in dispatchDraw, so the list is
            // invalidated to redraw it with the new text.
            mListView.invalidate();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}

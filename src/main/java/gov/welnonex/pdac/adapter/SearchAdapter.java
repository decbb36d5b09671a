/*
 * Renders training-course search results, one row per Map in dataList, from the search_result
 * layout. The row's child views are cached in a ViewHolder stored as the row's tag, so a recycled
 * row skips the findViewById lookups. Rows alternate their background by position parity. The
 * "available" count is shown with a colour chosen by its length, which sorts rows into three
 * bands: empty or "0", one character, and two or more characters.
 */
package gov.welnonex.pdac.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bj.android.util.CodeUtils;

import gov.welnonex.pdac.R;

import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class SearchAdapter extends BaseAdapter {

    public Context context;
    /**
     * Must be non-null before getCount is called, and every element must be a Map of String
     * values.
     */
    public List dataList = null;

    private LayoutInflater layoutInflater;

    public SearchAdapter(Context context, List listData) {

        this.dataList = listData;
        this.context = context;

        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Throws if dataList is null. getItem is the only member that guards against that case.
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end returns null instead of throwing.
        if (dataList != null && position < getCount()) {
            return dataList.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {

        // Ids follow the position, not the content, so they change when the list is reordered.
        return position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The map is read before the view is prepared, so an out-of-range position throws here.
        Map map = (Map) dataList.get(position);
        ViewHolder holder = null;

        // A recycled convertView already carries its ViewHolder as its tag, so only new rows
        // inflate and look up children.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.search_result, null);
            holder = new ViewHolder();
            holder.training_name = (TextView) convertView.findViewById(R.id.training_name);
            holder.org_name = (TextView) convertView.findViewById(R.id.org_name);
            holder.hours = (TextView) convertView.findViewById(R.id.hours);
            holder.start_date_real = (TextView) convertView.findViewById(R.id.start_date_real);
            holder.training_fee = (TextView) convertView.findViewById(R.id.training_fee);
            holder.no_student = (TextView) convertView.findViewById(R.id.no_student);
            holder.bg = (ImageView) convertView.findViewById(R.id.bg);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Both branches must set the image because a recycled row may come from either parity.
        // Example: positions 0 and 2 get no background image (resource 0), while positions 1 and 3
        // get the search_result_list colour.
        if (position % 2 == 0) {
            holder.bg.setImageResource(0);
        } else {
            holder.bg.setImageResource(R.color.search_result_list);
        }
        // Each value is cast to String, so a non-String value throws ClassCastException. A missing
        // key yields null, which setText accepts.
        String training_name = (String) map.get("training_name");
        String org_name = (String) map.get("org_name");
        String hours = (String) map.get("hours");
        String start_date_real = (String) map.get("start_date_real");
        String training_fee = (String) map.get("training_fee");
        String available = (String) map.get("available");

        holder.training_name.setText(training_name);
        holder.org_name.setText(org_name);
        holder.hours.setText(hours);
        holder.start_date_real.setText(start_date_real);
        holder.training_fee.setText(training_fee);
        // Examples: null, "" or "0" show "0" in the first colour; "7" has length 1 and gets the
        // second colour; "12" has length 2 and gets the third. The test is on string length, so
        // "00" also falls in the third band.
        if (CodeUtils.isEmpty(available) || "0".equals(available)) {
            holder.no_student.setText("0");
            holder.no_student.setTextColor(Color.rgb(90, 2, 0));

        } else {
            holder.no_student.setText(available);
            if (available.length() == 1) {
                holder.no_student.setTextColor(Color.rgb(239, 120, 0));
            } else {
                holder.no_student.setTextColor(Color.rgb(41, 114, 45));
            }
        }
        return convertView;
    }

    /**
     * Holds the looked-up child views of one inflated row, reused for as long as that row is
     * recycled.
     */
    private class ViewHolder {
        TextView training_name;
        TextView org_name;
        TextView hours;
        TextView start_date_real;
        TextView training_fee;
        TextView no_student;
        ImageView bg;
    }
}

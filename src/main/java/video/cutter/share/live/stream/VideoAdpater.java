/*
 * Binds a list of string maps to list-view rows: each row shows the map's "title" value and loads
 * its "thumbnail_120_url" image with Picasso, clearing the image when that URL is missing or
 * empty. Count, item and id come straight from the backing list by position. Two private helpers
 * format a seconds timestamp as a day-month-year date and a seconds count as a clock string.
 */
package video.cutter.share.live.stream;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class VideoAdpater extends BaseAdapter{
    Context context;
    ArrayList<HashMap<String, String>> data;
    LayoutInflater inflater;
    /**
     * A single holder is shared by every row; getView overwrites both view references on each
     * call, so they only point at the row being bound at that moment.
     */
    ViewHolder holder;
    Date date;


    public VideoAdpater(Context c, ArrayList<HashMap<String, String>> d) {
        this.context = c;
        this.data = d;
        this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.holder = new ViewHolder();
    }
    private class ViewHolder {
        ImageView ivImage;
        TextView tvBayaanTitle;
    }
    public int getCount() {
        return this.data.size();
    }

    public long getItemId(int position) {
        // The id is the position itself, so ids follow the list order rather than the item.
        return position;
    }

    public Object getItem(int position) {
        return this.data.get(position);
    }

    public View getView(int pos, View view, ViewGroup parent) {
        if (view == null) {

                view = this.inflater.inflate(R.layout.list_items_video_audio, parent, false);

        }
        this.holder.ivImage = view.findViewById(R.id.iv);

        this.holder.tvBayaanTitle =  view.findViewById(R.id.tvBayaanTitle);

        HashMap<String, String> item = this.data.get(pos);
        this.holder.tvBayaanTitle.setText(item.get("title"));
        // When the thumbnail URL is missing or empty, a recycled row's pending load is cancelled
        // and its image cleared.
        if(item.get("thumbnail_120_url") != null && !item.get("thumbnail_120_url").equals("")){
            Picasso.with(context).load(item.get("thumbnail_120_url")).into(this.holder.ivImage);
        } else {
            Picasso.with(context).cancelRequest(this.holder.ivImage);
            this.holder.ivImage.setImageDrawable(null);
        }

        return view;
    }

    private String getDate(long time) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        // time is taken as seconds since the epoch and scaled to milliseconds for the calendar.
        cal.setTimeInMillis(time*1000L);
        return DateFormat.format("dd-MM-yyyy", cal).toString();
    }

    /**
     * Parts are not zero-padded and the hour is left out when zero: 3725 gives second 5, minute
     * 62, hour 1, minute 2, so "1:2:5"; 65 gives "1:5".
     */
    private static String timeConversion(int duration) {
        int second = duration % 60;
        int minute = duration / 60;
        int hour = minute / 60;
        minute %= 60;
        String result = "";
        if (hour > 0) {
            result = result + hour + ":";
        }
        return result + minute + ":" + second;
    }
}

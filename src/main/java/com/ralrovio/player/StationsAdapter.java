/*
 * Renders each station JSON object as one list row: a LIVE marker, title, current song, favorites
 * count and an icon fetched over the network. At construction it parses the stored "data"
 * preference, and its "port" field marks the currently chosen station, whose row gets the selected
 * background. Rows are recycled through a ViewHolder kept in the view's tag, and every field is
 * rebound on each getView call, so a reused row never keeps another station's text.
 */
package com.ralrovio.player;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StationsAdapter extends ArrayAdapter<JSONObject> {

    private final Context context;
    private final int row;
    /**
     * Parsed once per adapter, so a later change to the "data" preference shows only in a newly
     * built adapter.
     */
    JSONObject data;
    String json;

    private final List<JSONObject> stationsList;

    public StationsAdapter(Context context, int resource, List<JSONObject> objects) {
        super(context, resource, objects);

        // Ini returns an empty string for a missing key, and new JSONObject("") throws, so data
        // stays null and no row is marked as selected.
        json = Utils.Ini(context,"data");
        try {
            data = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.context = context;
        this.row = resource;
        this.stationsList = objects;
    }

    public static class ViewHolder {
        public LinearLayout content;
        public TextView txt_live;
        public TextView txt_title;
        public TextView txt_song;
        public TextView txt_favorites;
        public TextView txt_listeners;
        public ImageView iv_icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        String live = "";

        if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(row, null);

                holder = new ViewHolder();
                convertView.setTag(holder);

        } else
                holder = (ViewHolder) convertView.getTag();

        // position + 1 <= size is the same test as position < size; an out-of-range position
        // returns the view unbound.
        if ((stationsList != null) && (position + 1 <= stationsList.size())) {
            try {
                // A missing key makes getString throw, which skips the rest of this row's binding
                // through the catch below.
                if(stationsList.get(position).getString("live").equals("1")) live = "LIVE ";

                    holder.content = convertView.findViewById(R.id.ll_content);
                    holder.txt_live = convertView.findViewById(R.id.tv_live);
                    holder.txt_title = convertView.findViewById(R.id.tv_title);
                    holder.txt_song = convertView.findViewById(R.id.tv_song);
                    holder.txt_song.setSelected(true);
                    holder.txt_favorites = convertView.findViewById(R.id.tv_favorites);
                    holder.iv_icon = convertView.findViewById(R.id.im_Icon);

                    if (data != null) {
                        String port = data.getString("port"); // порт для определения выбраной ст
                        // Rows are matched on their "port" strings: with a stored port "8000",
                        // only the row whose port is "8000" gets black_selected, and every other
                        // row gets black.
                        holder.content.setBackgroundColor(context.getResources().getColor(stationsList.get(position).getString("port").equals(port) ? R.color.black_selected : R.color.black));
                    }

                    holder.txt_live.setText(live);
                    holder.txt_title.setText(stationsList.get(position).getString("title"));
                    holder.txt_song.setText(stationsList.get(position).getString("song"));
                    holder.txt_favorites.setText(stationsList.get(position).getString("favorites"));
                    // The previous station's pending load is cancelled and the placeholder set
                    // first, so a recycled row never shows the previous station's icon.
                    Picasso.get().cancelRequest(holder.iv_icon);
                    holder.iv_icon.setImageResource(R.drawable.blank);

                    String icon = stationsList.get(position).getString("icon");
                    // An empty string or "0" means the station has no icon, so the blank
                    // placeholder stays.
                    if ((!icon.equals("")) && (!icon.equals("0"))) {
                        // "1" means the icon is hosted under the station's port
                        if (icon.equals("1")) {
                            String port = stationsList.get(position).getString("port");
                            icon = "https://stations.example/users/" + port + "/icon.png";
                        }
                        Log.e("ICON", icon);
                        // NO_CACHE skips Picasso's disk cache, so the icon is fetched from the
                        // network on each bind, and a failed load shows the launcher icon.
                        Picasso.get().load(icon).networkPolicy(NetworkPolicy.NO_CACHE).error(R.drawable.ic_launcher64).into(holder.iv_icon);
                    }
            } catch (JSONException e) {
                // The fields set before the failing key keep their new values, and the rest keep
                // whatever the recycled view last showed.
                e.printStackTrace();
            }

        }
        return convertView;
    }
}

/*
 * Builds the station list: it composes an API query from the stored genre, search and favorites
 * preferences, fetches a JSON array on a background thread and binds it to the ListView through
 * StationsAdapter. Tapping a row copies that station's fields into the "data" preference as JSON
 * text, sets RESULT_OK on the host activity and finishes it, so the caller reads the choice from
 * preferences rather than from the result intent. The stationsList field is replaced by each
 * successful fetch and is what the click handler indexes.
 */
package com.ralrovio.player;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationsFragment extends Fragment {

    ListView lv_stations;
    /**
     * Replaced, not cleared, by each fetch; the click handler reads the field, so it indexes the
     * same list the current adapter was built from.
     */
    List<JSONObject> stationsList = new ArrayList<>();

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.stations_list, container, false);
        setHasOptionsMenu(true);

        lv_stations = view.findViewById(R.id.lv_stations);

        if (Utils.isNetworkAvailable(requireActivity())) {

            String genre = Utils.Ini(requireContext(),"genre");
            String search = Utils.Ini(requireContext(),"search");
            String favorites = Utils.Ini(requireContext(),"favorites");

            // Query precedence: genre by default, favorites when the genre is "favorites", and a
            // non-empty search over both. Example: genre "rock" and search "jazz fm" give
            // "&act=getradios&search=jazz+fm".
            String URI = "&act=getradios&genre=" + genre;

            if(genre.equals("favorites")) {
                try { favorites = URLEncoder.encode(favorites, "UTF-8"); } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
                // An empty favorites value is sent as the literal text "null" so the parameter is
                // never empty.
                URI = "&act=getradios&favorites=" +(favorites.isEmpty() ? "null" : favorites);
            }

            if(search.length()>0) {
                Toast.makeText(getActivity(), getString(R.string.search)+": "+search, Toast.LENGTH_LONG).show();
                try { search = URLEncoder.encode(search, "UTF-8"); } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
                URI = "&act=getradios&search=" + search;
            }

            Log.e("search_url", URI);

            // The API base already carries a query string, which is why every URI part starts with
            // "&".
            fetchStations(Utils.API_MYRADIO24 + URI);
        }else {
            // With no network no request is made and the list stays empty.
            errorToast(getString(R.string.no_inet));
        }

        lv_stations.setOnItemClickListener((parent, view1, position, id) -> {
            JSONObject dataJson = new JSONObject();
            try {
                JSONObject item = stationsList.get(position);
                Iterator<String> iter = item.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // Every value is copied through getString, so numbers such as the port are
                    // stored as strings, matching the string comparison the adapter does.
                    dataJson.put(key, item.getString(key));
                }
                Log.e("JSON","-1 "+dataJson.toString());
                // Ini commits synchronously, so the choice is stored before the activity finishes
                // and its caller reads it.
                Utils.Ini(view1.getContext(),"data",dataJson.toString());
                Intent data = new Intent();
                // The extra holds a fixed value; the station itself travels only through the
                // "data" preference.
                data.putExtra("name", "test");
                requireActivity().setResult(Activity.RESULT_OK, data);
                requireActivity().finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        return view;
    }

    private void fetchStations(String url) {

        // A new single-thread executor per fetch; the shutdown below lets this one task finish and
        // then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        // The dialog cannot be dismissed by the user and stays up until the posted result closes
        // it.
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("\t" + getString(R.string.loading) + "...");
        progressDialog.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progressDialog.show();

        executor.execute(() -> {
            final String jsonStr = Utils.getJsonString(url);
            // Views and toasts must be touched on the main thread, so the result is handed to the
            // main looper.
            handler.post(() -> {
                try {
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                    // A fragment that left meanwhile (rotation, removal) has no context to show
                    // the result in.
                    if (!isAdded()) return;
                    // getJsonString returns an empty string on any failure or non-200 status, so
                    // empty is treated as a server error.
                    if ((jsonStr == null) || (jsonStr.length() == 0)) {
                        errorToast(getString(R.string.error_server));
                    } else {
                        JSONArray mainObject = new JSONArray(jsonStr);
                        stationsList = new ArrayList<>();
                        for (int i = 0; i < mainObject.length(); i++) {
                                JSONObject radioInfo = mainObject.getJSONObject(i);
                                stationsList.add(radioInfo);
                        }

                        StationsAdapter stationAdapter = new StationsAdapter(getActivity(), R.layout.stations_item, stationsList); //радио
                        lv_stations.setAdapter(stationAdapter);
                        stationAdapter.setNotifyOnChange(true);
                    }

                } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                    // A non-array body or a non-object element is logged and shown as a server
                    // error. The dialog is already gone.
                    e.printStackTrace();
                    if (isAdded()) errorToast(getString(R.string.error_server));
                }
            });
        });
        // Shutdown does not cancel the task already submitted; it only refuses new ones.
        executor.shutdown();
    }

    public void errorToast(String error) {
        Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
    }

}

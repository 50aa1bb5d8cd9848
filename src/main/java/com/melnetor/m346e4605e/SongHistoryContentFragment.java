/*
 * Shows the recent song history as a list. onCreateView binds an adapter to this fragment's songs
 * list. Each onResume starts a background thread that fetches "History", turns its tracks into
 * Song objects and swaps them into that list on the UI thread. The activity saved in onAttach is
 * what the thread uses to reach the UI thread.
 */
package com.melnetor.m346e4605e;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {

    View view;
    Activity activity;

    /**
     * The adapter holds this same list, so changes show up after notifyDataSetChanged. The list is
     * changed only on the UI thread.
     */
    ArrayList<Song> songs = new ArrayList<>();
    SongHistoryListAdapter songHistoryListAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            // Kept so the fetch thread can call runOnUiThread.
            this.activity =(Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.song_history, container, false);
        initListView();
        return view;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        // Refreshes on every resume. onCreateView runs before onResume, so the adapter exists by
        // the time the fetch posts back.
        getHistory();
        super.onResume();
    }

    private void initListView(){
        songHistoryListAdapter = new SongHistoryListAdapter(view.getContext(), songs);
        ListView lvMain = view.findViewById(R.id.lvMain);
        lvMain.setAdapter(songHistoryListAdapter);
    }

    private void getHistory() {
        new Thread() {
            public void run() {
                // A null response leaves the current list unchanged.
                JSONObject json = APIManager.getDataFromServer("History");
                ConfigSingleton config = ConfigSingleton.getInstance();
                if (json != null) {
                    try {
                        JSONArray songsArray = json.getJSONArray("tracks");

                        // Filled here and swapped into the adapter's list on the UI thread.
                        final ArrayList<Song> fetched = new ArrayList<>();

                        for (int i = 0; i < songsArray.length(); i++) {
                            JSONObject song = songsArray.getJSONObject(i);

                            String title;
                            String artist;
                            // Same split as the player's. For "Artist - Song", the title is "Song"
                            // and the artist is "Artist".
                            if(!song.getString("title").contains(" - ")){
                                title = song.getString("title");
                                artist = "";
                            } else {
                                String[] separated = song.getString("title").split(" - ", -1);
                                title = separated[1];
                                artist = separated[0];
                            }

                            // Artwork is used only when live. The large image and time are always
                            // empty, so the row's time text is blank.
                            if (config.getLive()) {
                                fetched.add(new Song(title, artist, song.getString("artwork_url"), "", ""));
                            } else {
                                fetched.add(new Song(title, artist, "", "", ""));
                            }
                        }

                        // The list changes and notifyDataSetChanged must run on the UI thread.
                        // Cleared before refilling, so repeated resumes do not pile up duplicate
                        // entries.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                songs.clear();
                                songs.addAll(fetched);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (JSONException e) {
                        // Because results are posted only after the loop, one bad entry discards
                        // the whole batch and the old list stays.
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}

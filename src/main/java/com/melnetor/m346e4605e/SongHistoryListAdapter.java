/*
 * Turns the fragment's Song list into song_item rows with title, artist and time text and an image
 * loaded through ImageLoader. It keeps the list by reference, so it reflects changes the fragment
 * makes before calling notifyDataSetChanged.
 */
package com.melnetor.m346e4605e;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Song> objects;
    public ImageLoader imageLoader;

    SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
        ctx = context;
        objects = songs;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader();
        imageLoader.clearCache();
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The id is the position, so ids do not stay with a song across refreshes.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Reuses a recycled row when one is given. A new row is inflated against the parent but
        // not attached to it.
        if (view == null) {
            view = lInflater.inflate(R.layout.song_item, parent, false);
        }

        if(position < getCount()){
            Song song = getSong(position);

            if(song != null) {
                ((TextView) view.findViewById(R.id.songTitle)).setText(song.title);
                ((TextView) view.findViewById(R.id.songArtist)).setText(song.artist);
                ((TextView) view.findViewById(R.id.songTime)).setText(song.time);

                // The avatar drawable is passed as the placeholder image. The URL is empty for
                // entries fetched while not live.
                imageLoader.DisplayImage(song.imageUrl, view.findViewById(R.id.songImage), R.drawable.avatar);
            }
        }

        return view;
    }


    // по позиции
    Song getSong(int position) {
        return ((Song) getItem(position));
    }
}

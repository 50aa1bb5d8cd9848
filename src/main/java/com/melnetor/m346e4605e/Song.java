/*
 * Holds the display fields of one history entry, set by the constructor and read directly by the
 * list adapter.
 */
package com.melnetor.m346e4605e;

public class Song {
    String title;
    String artist;
    String time;

    String imageUrl;
    String bigImageUrl;

    Song(String _title, String _artist, String _image, String _bigImage, String _time) {
        title = _title;
        artist = _artist;
        time = _time;
        imageUrl = _image;
        bigImageUrl = _bigImage;
    }
}

package com.melnetor.m346e4605e;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Reads the station's JSON data ("NowPlaying", "History") from the API URL in the settings.
 */
public class APIManager {

    /**
     * Returns the parsed answer, or null when the server can't be reached or does not answer
     * with JSON.
     */
    public static JSONObject getDataFromServer(String name) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ConfigSingleton.getInstance().getApiUrl() + name).openConnection();
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(new Scanner(input, "UTF-8").useDelimiter("\\A").next());
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

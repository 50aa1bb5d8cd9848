/*
 * Stand-in for the radio station's API server, which can't be had here. A single-file program:
 *
 *     java stubs/RadioServer.java PORT PLAYLIST SECONDS
 *
 * It binds 127.0.0.1:PORT and plays the PLAYLIST file (one "Artist - Title" a line, or a title
 * alone) in a loop, each track SECONDS long, counted from the epoch clock. It serves
 * GET /NowPlaying (the current track), GET /History (the ten tracks before it, newest first) and
 * every *.png path those name, and the logo, as a small solid-colour image made from the path.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class RadioServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]));
        System.out.println("RadioServer on http://127.0.0.1:" + args[0] + "/");
    }

    public static HttpServer start(int port, String playlistFile, int seconds) throws IOException {
        List<String> playlist = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(playlistFile), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                playlist.add(line);
            }
        }
        String base = "http://127.0.0.1:" + port + "/";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/NowPlaying", exchange -> {
            int current = currentIndex(playlist.size(), seconds);
            send(exchange, "application/json", ("{\"current_track\":{" + track(playlist, current, base)
                    + ",\"artwork_url_large\":\"" + base + "artwork/" + current + "-large.png\"}}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/History", exchange -> {
            int current = currentIndex(playlist.size(), seconds);
            StringBuilder json = new StringBuilder("{\"tracks\":[");
            for (int back = 1; back <= 10; back++) {
                int index = Math.floorMod(current - back, playlist.size());
                json.append(back > 1 ? "," : "").append('{').append(track(playlist, index, base)).append('}');
            }
            send(exchange, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (!path.endsWith(".png")) {
                send(exchange, null, null);
                return;
            }
            int size = path.contains("large") ? 40 : path.contains("logo") ? 24 : 32;
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics graphics = image.getGraphics();
            graphics.setColor(new Color(path.hashCode() & 0xffffff));
            graphics.fillRect(0, 0, size, size);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, "image/png", png.toByteArray());
        });
        server.start();
        return server;
    }

    private static int currentIndex(int tracks, int seconds) {
        return (int) (System.currentTimeMillis() / 1000 / seconds % tracks);
    }

    private static String track(List<String> playlist, int index, String base) {
        return "\"title\":\"" + escape(playlist.get(index)) + "\",\"artwork_url\":\"" + base + "artwork/" + index + ".png\"";
    }

    private static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

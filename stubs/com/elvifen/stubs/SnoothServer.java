// Stand-in for the online wine search service that com.elvifen.Snooth queries (WINE_SEARCH_URI,
// WINE_DETAILS_URI), which cannot be reached here: an HTTP server on the loopback address that
// answers from the catalogue snooth_catalogue.json beside this class.
//   GET /wines?q=&color=&t=&mr=&xp=&s=&n=&f=   search; akey, format, a and the rest are ignored
//   GET /wine?id=<code>                         one wine with its details, reviews and recipes
//   GET /img/<rrggbb>.png                       a solid-colour placeholder label or recipe image
// Catalogue strings that start with "/" are served with this server's address before them.
// The app reaches it through the system property snooth.base, set to the address start returns.
package com.elvifen.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class SnoothServer {

    /** The members a search answer carries for each wine: the columns Snooth.getCursor reads. */
    private static final String[] SEARCH_MEMBERS = {"name", "code", "region", "winery", "winery_id",
            "varietal", "price", "vintage", "type", "link", "tags", "image", "snoothrank", "available",
            "num_merchants", "num_reviews"};
    private static final String[] MATCH_MEMBERS = {"name", "winery", "region", "varietal", "vintage"};
    /** The app's color and t values, and the type name each wine carries. */
    private static final Map<String, String> TYPES = Map.of("RED", "Red Wine", "WHITE", "White Wine",
            "ROSE", "Ros\u00e9 Wine", "sparkling", "Sparkling Wine", "spirits", "Spirit", "dessert", "dessert/fortified");

    private static HttpServer sServer;
    private static String sBase;
    private static JsonArray sCatalogue;

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }

    /** Starts on 127.0.0.1 at the given port (0: any free one); returns the base, e.g. http://127.0.0.1:8080. */
    public static synchronized String start(int port) throws IOException {
        sCatalogue = new JsonParser().parse(new InputStreamReader(
                SnoothServer.class.getResourceAsStream("snooth_catalogue.json"), StandardCharsets.UTF_8)).getAsJsonArray();
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        sServer.createContext("/", SnoothServer::handle);
        sServer.start();
        sBase = "http://127.0.0.1:" + sServer.getAddress().getPort();
        return sBase;
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String path = exchange.getRequestURI().getPath();
        String contentType = "application/json; charset=UTF-8";
        int code = 200;
        byte[] body;
        if (path.equals("/wines")) {
            body = search(params);
        } else if (path.equals("/wine")) {
            JsonArray wines = new JsonArray();
            for (JsonElement wine : sCatalogue) {
                if (text(wine.getAsJsonObject(), "code").equals(params.get("id"))) {
                    wines.add(absolute(wine));
                }
            }
            code = wines.size() == 0 ? 404 : 200;
            body = answer(wines, wines.size());
        } else if (path.matches("/img/[0-9a-fA-F]{6}\\.png")) {
            contentType = "image/png";
            body = png(Integer.parseInt(path.substring(5, 11), 16));
        } else {
            code = 404;
            body = answer(new JsonArray(), 0);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static byte[] search(Map<String, String> params) {
        String type = TYPES.get(params.getOrDefault("color", params.getOrDefault("t", "")));
        String[] words = params.getOrDefault("q", "wine").toLowerCase(Locale.ROOT).trim().split("\\s+");
        double minRating = Double.parseDouble(params.getOrDefault("mr", "0"));
        double maxPrice = Double.parseDouble(params.getOrDefault("xp", "Infinity"));
        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement element : sCatalogue) {
            JsonObject wine = element.getAsJsonObject();
            StringBuilder haystack = new StringBuilder();
            for (String member : MATCH_MEMBERS) {
                haystack.append(text(wine, member).toLowerCase(Locale.ROOT)).append(' ');
            }
            boolean match = (type == null || type.equals(text(wine, "type")))
                    && number(wine, "snoothrank") >= minRating && number(wine, "price") <= maxPrice;
            for (String word : words) {
                match &= word.equals("wine") || haystack.indexOf(word) >= 0;
            }
            if (match) {
                hits.add(wine);
            }
        }
        // s is "sr" (rating, best first) or "price"/"vintage" with "+asc" or "+desc".
        String[] sort = params.getOrDefault("s", "").split("[+ ]");
        if (!sort[0].isEmpty()) {
            String member = sort[0].equals("sr") ? "snoothrank" : sort[0];
            Comparator<JsonObject> order = Comparator.comparingDouble(wine -> number(wine, member));
            hits.sort(sort[0].equals("sr") || (sort.length > 1 && sort[1].equals("desc")) ? order.reversed() : order);
        }
        int first = Integer.parseInt(params.getOrDefault("f", "1"));
        int count = Integer.parseInt(params.getOrDefault("n", "10"));
        JsonArray wines = new JsonArray();
        for (int i = Math.max(first, 1) - 1; i < hits.size() && i < first - 1 + count; i++) {
            JsonObject wine = new JsonObject();
            for (String member : SEARCH_MEMBERS) {
                if (hits.get(i).has(member)) {
                    wine.add(member, hits.get(i).get(member));
                }
            }
            wines.add(absolute(wine));
        }
        return answer(wines, hits.size());
    }

    private static byte[] answer(JsonArray wines, int results) {
        JsonObject meta = new JsonObject();
        meta.addProperty("results", results);
        meta.addProperty("returned", wines.size());
        JsonObject root = new JsonObject();
        root.add("meta", meta);
        root.add("wines", wines);
        return root.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A copy of the element with every string that starts with "/" prefixed by this server's base. */
    private static JsonElement absolute(JsonElement element) {
        if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) {
                copy.add(absolute(item));
            }
            return copy;
        }
        if (element.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> member : element.getAsJsonObject().entrySet()) {
                copy.add(member.getKey(), absolute(member.getValue()));
            }
            return copy;
        }
        return element.isJsonPrimitive() && element.getAsString().startsWith("/")
                ? new JsonPrimitive(sBase + element.getAsString()) : element;
    }

    private static String text(JsonObject wine, String member) {
        return wine.has(member) ? wine.get(member).getAsString() : "";
    }

    /** The member as a number; absent or not a number (a non-vintage wine's "") gives 0. */
    private static double number(JsonObject wine, String member) {
        try {
            return Double.parseDouble(text(wine, member).replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A 16x16 PNG of one colour. */
    private static byte[] png(int rgb) throws IOException {
        byte[] pixels = new byte[16 * (1 + 16 * 3)];
        for (int i = 0; i < pixels.length; i++) {
            int column = i % (1 + 16 * 3);
            pixels[i] = column == 0 ? 0 : (byte) (rgb >> (16 - 8 * ((column - 1) % 3)));
        }
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            out.write(pixels);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", deflated.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}

/*
 * Stand-in for the news feed host that the home-screen pets read headlines from (NewsManager's
 * feeds, pointed here by -Dmylittlepet.newsHost), for running and testing here (not the real feeds):
 * /feed-<name>.atom is an Atom feed of the headlines stubs/server/data/home.json lists for that
 * feed, each updated at the time of the request, linking to its own entry here. Also the day's news
 * that GetDailyData hands the pets (fortune, saying, ...; DailyNewsMngr), from home.json's "daily".
 */
package com.qualavik.stubserver;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HomeArea {
    private final JSONObject news;
    /** the day's news by category: lists of {"text"} */
    final JSONObject daily;

    HomeArea() throws IOException, JSONException {
        JSONObject data = GameData.load("home.json");
        news = data.getJSONObject("news");
        daily = data.getJSONObject("daily");
    }

    /** the Atom feed at path (/feed-<name>.atom), or null for a feed with no headlines */
    String feed(String path, String base) throws JSONException {
        JSONArray titles = news.optJSONArray(path.substring("/feed-".length()).replace(".atom", ""));
        if (titles == null) return null;
        String updated = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date());
        StringBuilder atom = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">\n");
        for (int i = 0; i < titles.length(); i++) {
            String title = titles.getString(i).replace("&", "&amp;").replace("<", "&lt;");
            atom.append("<entry><title>").append(title).append("</title><updated>").append(updated)
                .append("</updated><link href=\"").append(base).append(path).append("#").append(i + 1).append("\"/></entry>\n");
        }
        return atom.append("</feed>\n").toString();
    }
}

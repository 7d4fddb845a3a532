/*
 * Stand-in for the game server's data, for running and testing here (not the real game data):
 * reads the small data set in stubs/server/data/gamedata.json and builds, at start, the resource
 * zips of each pet and item in the format the client reads (pet/ObjResource.kt, ObjResManager.kt):
 *   pet_<id>_i_<v>.zip  info.json      {"objId","name","species","gender","actions":[...]}: stand, sit, a hidden event action
 *   pet_<id>_s_<v>.zip  scenario.json  {"scenarios":[...]}, with "start", "myroom" and "petpark" events, a balloon on "drop",
 *                       "shake", a spoken greeting
 *                       and each system event of gamedata.json's "petEvents" (battery, calls, unlock, ...)
 *   pet_<id>_<v>.zip    images/<frame>.png
 *   icon_<id>_<v>.zip   pet_small_<id>.png, pet_large_<id>.png, img_badge_<id>_on/_off.png, interactive_<id>.json
 *                       (balloons: petId|message|yes|yes event|no|no event|yes menu|no menu)
 *   item_<id>_<v>.zip   info.json, scenario.json and images/ in one zip
 * The frames are tiny solid-colour PNGs.
 */
package com.qualavik.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GameData {
    final JSONObject data;
    /** resource zips by file name, served under /res/ */
    final Map<String, byte[]> files = new LinkedHashMap<>();

    GameData() throws IOException, JSONException {
        data = load("gamedata.json");
        String v = data.getString("resVersion");
        JSONArray pets = data.getJSONArray("pets");
        for (int i = 0; i < pets.length(); i++) {
            JSONObject pet = pets.getJSONObject(i);
            String id = pet.getString("id");
            JSONArray colors = pet.getJSONArray("colors");
            JSONObject info = objInfo(pet).put("species", pet.getString("species")).put("gender", pet.getString("gender"))
                .put("actions", new JSONArray()
                    .put(action(1, "Stand", "stand", "stand_1", "stand_2"))
                    .put(action(2, "Sit", "sit", "sit_1", "sit_2"))
                    // the pet's show (intro, adoption, a stage won, the road): a hidden action (type 1), apart from the idle
                    // ones, as a running event action holds off the system events' scenarios
                    .put(action(3, "Cheer", "event", "stand_1", "sit_1").put("type", 1)));
            files.put("pet_" + id + "_i_" + v + ".zip", zip("info.json", bytes(info)));
            // a dropped pet does its show (the event action) and tells the day's top headline, a shaken one says so, a greeting
            // spoken to it is answered
            JSONObject scenario = scenarios("myroom,petpark,tap,eventError", "stand", "sit");
            JSONObject drop = says("drop", "[DATA_NEWS_TREND]");
            drop.getJSONArray("actions").getJSONObject(0).put("category", "event");
            // a pet coming out stands a second (its start runs as a user's input, which other events don't cut into), then idles
            scenario.getJSONArray("scenarios").put(new JSONObject().put("sid", "start").put("name", "start").put("events", "start")
                .put("actions", new JSONArray().put(new JSONObject().put("category", "stand").put("duration", 1000))));
            scenario.getJSONArray("scenarios").put(drop).put(says("shake", "Whoa, it shakes!"))
                .put(says("speech", "Hello to you too!").put("eventsParam", ":.*hello.*,:.*hi .*"));
            JSONObject events = data.getJSONObject("petEvents");
            for (java.util.Iterator<String> e = events.keys(); e.hasNext(); ) {
                String event = e.next();
                scenario.getJSONArray("scenarios").put(says(event, events.getString(event)));
            }
            files.put("pet_" + id + "_s_" + v + ".zip", zip("scenario.json", bytes(scenario)));
            byte[] light = png(96, 96, colors.getString(0)), dark = png(96, 96, colors.getString(1));
            files.put("pet_" + id + "_" + v + ".zip", zip("images/stand_1.png", light, "images/stand_2.png", dark,
                "images/sit_1.png", dark, "images/sit_2.png", light));
            files.put("icon_" + id + "_" + v + ".zip", zip("pet_small_" + id + ".png", png(48, 48, colors.getString(0)),
                "pet_large_" + id + ".png", png(96, 96, colors.getString(0)),
                "img_badge_" + id + "_on.png", png(48, 48, colors.getString(1)), "img_badge_" + id + "_off.png", png(48, 48, "bdbdbd"),
                "interactive_" + id + ".json", bytes(new JSONArray().put(id + "|Shall we go to my room?|Yes|tap|Later|tap|myroom|")
                    .put(id + "|Let's play!|OK|tap|No|tap||"))));
        }
        JSONArray items = data.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String id = item.getString("id");
            JSONObject info = objInfo(item).put("actions", new JSONArray().put(action(1, "Stand", "stand", "item")));
            // a wallpaper (11..) fills the wall above the floor (12..) of the room's 1280 base height; the floor its 40%
            int height = id.startsWith("11") ? 768 : id.startsWith("12") ? 512 : 128;
            files.put("item_" + id + "_" + v + ".zip", zip("info.json", bytes(info), "scenario.json", bytes(scenarios("start", "stand")),
                "images/item.png", png(128, height, item.getJSONArray("colors").getString(0))));
        }
    }

    /** a data file of stubs/server/data (an area's data beside gamedata.json) */
    static JSONObject load(String name) throws IOException, JSONException {
        try (InputStream in = GameData.class.getResourceAsStream("data/" + name)) {
            if (in == null) throw new IOException(name + " is not on the class path");
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** GetRawData's body; resource URLs point at baseUrl ("http://host:port"). */
    JSONObject rawData(String baseUrl) throws JSONException {
        JSONObject body = new JSONObject(data.getJSONObject("settings").toString());
        String v = data.getString("resVersion");
        JSONArray pets = new JSONArray();
        for (JSONObject pet : list("pets")) {
            String id = pet.getString("id");
            JSONObject entry = new JSONObject().put("id", id).put("isStarting", pet.getString("isStarting"))
                .put("grade", pet.getString("grade")).put("special", "N").put("adCnt", pet.optInt("adCnt")).put("linkUrl", "")
                .put("isIntro", pet.has("sale") ? "Y" : "N");   // the pet cafe's "adopt now" card takes an intro pet first
            res(entry, baseUrl, "zip", "zipSize", "pet_" + id + "_" + v + ".zip");
            res(entry, baseUrl, "info", "infoSize", "pet_" + id + "_i_" + v + ".zip");
            res(entry, baseUrl, "scenario", "scenarioSize", "pet_" + id + "_s_" + v + ".zip");
            res(entry, baseUrl, "icon", "iconSize", "icon_" + id + "_" + v + ".zip");
            pets.put(entry);
        }
        JSONArray items = new JSONArray();
        for (JSONObject item : list("items")) {
            String id = item.getString("id");
            JSONObject entry = new JSONObject().put("id", id).put("isStarting", item.getString("isStarting"))
                .put("theme", item.getString("theme")).put("count", 1).put("heartCost", 0);
            res(entry, baseUrl, "zip", "zipSize", "item_" + id + "_" + v + ".zip");
            items.put(entry);
        }
        JSONArray hearts = new JSONArray();
        for (String type : data.getString("heartTypes").split(","))
            hearts.put(new JSONObject(data.getJSONObject("heartRule").toString()).put("type", type));
        return body.put("pets", pets).put("items", items).put("hearts", hearts)
            .put("heartRewards", data.getJSONArray("heartRewards")).put("achievementRewards", data.getJSONArray("achievementRewards"))
            .put("themes", data.getJSONArray("themes")).put("missions", data.getJSONArray("missions"));
    }

    /** GetPetInfo's / GetItemInfo's sale list: each entry's id with its "sale" fields (one without is not on sale). */
    JSONArray saleInfo(String key) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject obj : list(key)) {
            if (!obj.has("sale")) continue;
            JSONObject entry = new JSONObject(obj.getJSONObject("sale").toString()).put("id", obj.getString("id"));
            result.put(entry);
        }
        return result;
    }

    List<JSONObject> list(String key) throws JSONException {
        JSONArray array = data.getJSONArray(key);
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) result.add(array.getJSONObject(i));
        return result;
    }

    JSONObject find(String key, String id) throws JSONException {
        for (JSONObject obj : list(key)) if (obj.getString("id").equals(id)) return obj;
        return null;
    }

    private void res(JSONObject entry, String baseUrl, String urlKey, String sizeKey, String filename) throws JSONException {
        entry.put(urlKey, baseUrl + "/res/" + filename).put(sizeKey, files.get(filename).length);
    }

    private static JSONObject objInfo(JSONObject obj) throws JSONException {
        return new JSONObject().put("objId", obj.getString("id")).put("name", obj.getString("name")).put("desc", "");
    }

    /** an action (ObjAction): type 2 is a general action; frames need filename, alpha and rotate */
    private static JSONObject action(int id, String name, String category, String... frames) throws JSONException {
        JSONArray list = new JSONArray();
        for (String frame : frames) list.put(new JSONObject().put("filename", frame).put("alpha", 1.0).put("rotate", 0));
        return new JSONObject().put("actionId", id).put("type", 2).put("name", name).put("category", category)
            .put("frameDuration", 300).put("frames", list);
    }

    /** one scenario (Scenario) answering the given events: an action of each category in turn */
    private static JSONObject scenarios(String events, String... categories) throws JSONException {
        JSONArray actions = new JSONArray();
        for (String category : categories) actions.put(new JSONObject().put("category", category).put("duration", 2000));
        return new JSONObject().put("scenarios", new JSONArray()
            .put(new JSONObject().put("sid", "idle").put("name", "Idle").put("events", events).put("actions", actions)));
    }

    /** a scenario answering event: the pet stands and says text (a [DATA_*] tag: that data) in a balloon */
    private static JSONObject says(String event, String text) throws JSONException {
        JSONObject balloon = new JSONObject().put("balloon", text).put("balloonPercent", 100).put("balloonDuration", 5000);
        return new JSONObject().put("sid", event).put("name", event).put("events", event).put("actions", new JSONArray()
            .put(new JSONObject().put("category", "stand").put("duration", 5000).put("balloons", new JSONArray().put(balloon))));
    }

    private static byte[] bytes(Object json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] zip(Object... nameAndBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < nameAndBytes.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) nameAndBytes[i]));
                zip.write((byte[]) nameAndBytes[i + 1]);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** a w x h PNG of one opaque colour ("rrggbb") */
    static byte[] png(int w, int h, String rgb) throws IOException {
        int c = Integer.parseInt(rgb, 16);
        byte[] raw = new byte[h * (1 + w * 4)];
        for (int y = 0, p = 0; y < h; y++) {
            raw[p++] = 0;   // filter: none
            for (int x = 0; x < w; x++) {
                raw[p++] = (byte) (c >> 16); raw[p++] = (byte) (c >> 8); raw[p++] = (byte) c; raw[p++] = (byte) 255;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a});
        chunk(out, "IHDR", new byte[] {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
            (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 6, 0, 0, 0});   // 8-bit RGBA
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        writeInt(out, body.length);
        out.write(t, 0, 4);
        out.write(body, 0, body.length);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >> 24); out.write(v >> 16); out.write(v >> 8); out.write(v);
    }
}

/*
 * Stand-in for the game server, for running and testing here (not the real server): a plain HTTP
 * server on this machine that answers the client's calls (http://<host:port>/api_v2/<Call>, POST
 * form or multipart, string params optionally packed AES/CBC/PKCS5 in "enc") with the client's
 * envelope {"errorCode","errorMsg","version","body"}, serves the resource zips under /res/, chat replies
 * under /chat/ and help pages under /help/ (ChatSettingsArea), and news feeds at /feed-<name>.atom (HomeArea).
 * What requests send (members, their pets, rooms, items, links to sign-in accounts, push tokens,
 * locale) is kept in memory, and later calls answer from it. Game data: GameData.
 * Start: java -cp <test classes>:<android-all jar> com.qualavik.stubserver.GameServer [port]
 * (port 8080 by default), then point the client at it with -Dmylittlepet.server=127.0.0.1:<port>.
 */
package com.qualavik.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameServer {
    /** the key the client packs its params with (HellopetProtocolHandler.AES_KEY); key = IV = its first 16 UTF-8 bytes */
    public static final String AES_KEY = "AES_KEY_PLACEHOLDER";
    /** data version "1.1": the client reads 1 (+ its app version), so it asks for GetRawData once */
    static final String VERSION = "1.1";
    /** a request the server refuses (missing or invalid param, unknown member) */
    static final int ERR_REQUEST = 1;
    /** SyncExternalAuth: no member is linked to that sign-in account */
    static final int ERR_NO_ACCOUNT = 2;

    final GameData gameData;
    final Map<String, Member> members = new LinkedHashMap<>();
    /** the calls of each area of the game (room, shop, puzzle, ...), asked in turn for a call not answered here */
    private final List<Area> areas = new ArrayList<>();
    private final ChatSettingsArea chat;
    private final HomeArea home = new HomeArea();
    final RoomArea rooms;
    private long nextMemberUid = 10001;
    private long nextUid = 1;
    private HttpServer http;
    private ExecutorService executor;
    private boolean verbose;

    public GameServer() throws IOException, JSONException {
        gameData = new GameData();
        areas.add(new ShopArea(this));
        areas.add(rooms = new RoomArea(this));
        areas.add(chat = new ChatSettingsArea(this));
        areas.add(new SocialArea(this));
        areas.add(new GameArea(this));
    }

    /** One area's calls: answers a call it serves, or null. Runs under the server's lock. */
    interface Area {
        JSONObject call(String call, Map<String, String> p, String base) throws JSONException, GameError;

        /** adds the area's own parts of a member's login data (the sections named in types, all when null) */
        default void loginData(Member m, Set<String> types, JSONObject d) throws JSONException {
        }
    }

    /** a new uid for an owned thing (pet, item, ...) */
    String newUid() {
        return String.valueOf(nextUid++);
    }

    /** Starts on 127.0.0.1:port (0 = any free port); returns the bound port. */
    public synchronized int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
        return http.getAddress().getPort();
    }

    public synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        executor.shutdownNow();
        http = null;
    }

    /** what a member's device last sent (push token, locale), for a look from outside the server */
    public synchronized JSONObject device(String memberUid) throws JSONException {
        Member m = members.get(memberUid);
        return new JSONObject().put("pushToken", m.pushToken).put("tokenNo", m.tokenNo)
            .put("nation", m.nation).put("langType", m.langType).put("timeOffset", m.timeOffset);
    }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer();
        server.verbose = true;
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in game server on http://127.0.0.1:" + port + " (client: -Dmylittlepet.server=127.0.0.1:" + port + ")");
        new CountDownLatch(1).await();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
            String feed = path.startsWith("/feed-") ? home.feed(path, base) : null;
            if (feed != null) { send(ex, 200, "application/atom+xml; charset=utf-8", feed.getBytes(StandardCharsets.UTF_8)); return; }
            if (path.startsWith("/res/")) {
                byte[] file = gameData.files.get(path.substring(5));
                if (file == null) send(ex, 404, "text/plain", "no such resource".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "application/zip", file);
                return;
            }
            if (path.startsWith("/chat/")) { ChatSettingsArea.chat(ex); return; }
            String help = path.startsWith("/help/") ? chat.helpPage(path) : null;
            if (help != null) { send(ex, 200, "text/html; charset=utf-8", help.getBytes(StandardCharsets.UTF_8)); return; }
            JSONObject reply = null;
            if (path.startsWith("/api_v2/")) {
                String call = path.substring(8);
                Map<String, String> params = readParams(ex);
                synchronized (this) {
                    reply = answer(call, params, base);
                }
                if (verbose) System.out.println(call + " " + params.get("memberUid") + " -> " + (reply == null ? "not served" : reply.getString("errorMsg")));
            }
            if (reply == null) send(ex, 404, "text/plain", "not served by the stand-in server".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /** the query, the form or multipart body (a file part's bytes as ISO-8859-1 text), and the params packed in "enc" */
    static Map<String, String> readParams(HttpExchange ex) throws Exception {
        Map<String, String> params = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) parseForm(query, params);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        String enc = params.remove("enc");
        if (enc != null) {
            JSONObject packed = new JSONObject(decrypt(enc));
            for (java.util.Iterator<String> keys = packed.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, packed.getString(key));
            }
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Pattern namePattern = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            Matcher name = namePattern.matcher(head);
            if (!name.find()) continue;
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            params.put(name.group(1), head.contains("filename=") ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    /** Base64 (with line breaks), then AES/CBC/PKCS5 with key = IV = the first 16 bytes of AES_KEY */
    static String decrypt(String base64) throws Exception {
        byte[] key = Arrays.copyOf(AES_KEY.getBytes(StandardCharsets.UTF_8), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    // ---- calls ----

    private JSONObject answer(String call, Map<String, String> p, String base) throws JSONException {
        int code = 0;
        String msg = "OK";
        JSONObject body;
        try {
            body = call(call, p, base);
            if (body == null) return null;
        } catch (GameError e) {
            code = e.code;
            msg = e.getMessage();
            body = new JSONObject();
        }
        return new JSONObject().put("errorCode", code).put("errorMsg", msg).put("version", VERSION).put("body", body);
    }

    private JSONObject call(String call, Map<String, String> p, String base) throws JSONException, GameError {
        switch (call) {
            case "GetRawData":
                return gameData.rawData(base);
            case "RegisterMember":
                return register(p);
            case "SyncExternalAuth":
                return syncExternalAuth(p);
            case "GetUserData":
                return loginData(member(p), p.get("type"));
            case "GetItemInfo":
                return new JSONObject().put("updateDate", gameData.data.getLong("saleDate")).put("items", gameData.saleInfo("items"));
            case "GetDailyData": {
                // the member's dates, and the day's news (HomeArea) unless the client holds today's already
                Member m = member(p);
                JSONObject daily = new JSONObject().put("updateDate", startOfDay()).put("regDate", m.regDate);
                return Long.parseLong(p.getOrDefault("updateDate", "0")) < startOfDay() ? daily.put("data", home.daily) : daily;
            }
            case "GetChatbotInfos":
                // chatbotInfos is a JSON array written as a string
                return new JSONObject().put("chatVersion", gameData.data.getString("chatVersion")).put("callGPTUrl", base + "/chat/CallGPTHellopet")
                    .put("chatbotInfos", gameData.data.getJSONArray("chatbots").toString());
            case "SetPushToken": {
                Member m = member(p);
                m.pushToken = required(p, "token");
                m.tokenNo = intParam(p, "tokenNo", m.pushToken.hashCode());
                return new JSONObject();
            }
            case "SetLocale":
                member(p).setLocale(p);
                return new JSONObject();
            case "ServiceLog": {
                Member m = member(p);
                m.lastServiceLog = now();
                m.usageHelper = p.get("helper");
                return new JSONObject();
            }
            case "SetPetName": {
                Member m = member(p);
                Pet pet = m.pet(required(p, "petUid"));
                String name = required(p, "name");
                // a named pet can be renamed once
                if (pet.status == 1 && pet.alterName == 0) throw new GameError(ERR_REQUEST, "This pet was already renamed");
                if (pet.status == 1) pet.alterName = 0;
                pet.name = name;
                pet.status = 1;
                m.txnoPets++;
                return new JSONObject().put("pets", m.petsSection());
            }
            case "SetHeart": {
                Member m = member(p);
                for (int i = 0; p.containsKey("heart[" + i + "]"); i++) {
                    m.heart += intParam(p, "heart[" + i + "]", 0);
                    m.heartTime = Math.max(m.heartTime, Long.parseLong(p.getOrDefault("time[" + i + "]", "0")));
                }
                return new JSONObject().put("myHeart", m.heart).put("myTime", m.heartTime);
            }
            default:
                for (Area area : areas) {
                    JSONObject body = area.call(call, p, base);
                    if (body != null) return body;
                }
                return null;
        }
    }

    /** RegisterMember(petId, name): a new member with that starting pet, a first room and the starting items in it */
    private JSONObject register(Map<String, String> p) throws JSONException, GameError {
        String petId = required(p, "petId");
        String name = required(p, "name");
        JSONObject petData = gameData.find("pets", petId);
        if (petData == null || !"Y".equals(petData.getString("isStarting")))
            throw new GameError(ERR_REQUEST, "Pet " + petId + " is not a starting pet");
        JSONObject start = gameData.data.getJSONObject("newMember");
        Member m = new Member(String.valueOf(nextMemberUid++), now());
        m.deviceId = p.getOrDefault("deviceId", "");
        m.setLocale(p);
        m.cookie = start.getInt("cookie");
        m.heart = start.getLong("heart");
        m.generalToken = start.getInt("generalToken");
        m.tokenDate = today();
        Room room = new Room(1);
        for (JSONObject item : gameData.list("items")) {
            if (!"Y".equals(item.getString("isStarting"))) continue;
            Item owned = new Item(newUid(), item.getString("id"));
            m.items.add(owned);
            // itemUid/itemId/x/y/direction/zOrder/itemData (" " = none)
            room.items.add(owned.uid + "/" + owned.itemId + "/0/0/0/" + room.items.size() + "/ ");
        }
        m.rooms.add(room);
        m.pets.add(new Pet(newUid(), petId, name, room.roomNo, m.regDate));
        members.put(m.uid, m);
        return loginData(m, null);
    }

    /**
     * SyncExternalAuth(userId, type[, overWrite]): the member linked to that sign-in account. A
     * signed-in member (memberUid) takes the link when no one holds it, or when overWrite=Y.
     */
    private JSONObject syncExternalAuth(Map<String, String> p) throws JSONException, GameError {
        String type = required(p, "type");
        String userId = required(p, "userId");
        Member linked = null;
        for (Member m : members.values()) if (userId.equals(m.links.get(type))) linked = m;
        Member me = members.get(p.getOrDefault("memberUid", ""));
        if (me != null && (linked == null || "Y".equals(p.get("overWrite")))) {
            if (linked != null) linked.links.remove(type);
            me.links.put(type, userId);
            return loginData(me, null);
        }
        if (linked == null) throw new GameError(ERR_NO_ACCOUNT, "No account is linked to this " + type + " account");
        return loginData(linked, null);
    }

    /** the member's login data: profile fields and the sections named in type (all when absent) */
    JSONObject loginData(Member m, String type) throws JSONException {
        Set<String> types = type == null ? null : new HashSet<>(Arrays.asList(type.split(",")));
        JSONObject d = new JSONObject().put("memberUid", m.uid).put("nickname", m.nickname).put("profileImage", m.profileImage)
            .put("regDate", m.regDate).put("cookie", m.cookie).put("heart", m.heart).put("heartTime", m.heartTime)
            .put("friendCnt", m.friends.size())
            // the real server's rule isn't known: a member with a pet may write
            .put("allowPetcafe", m.pets.isEmpty() ? "N" : "Y").put("tokenNo", m.tokenNo).put("roadProc", "")
            .put("google", m.links.containsKey("G") ? "Y" : "N").put("facebook", m.links.containsKey("F") ? "Y" : "N")
            .put("chatVersion", gameData.data.getString("chatVersion")).put("ticket", m.ticket)
            .put("tokenDate", m.tokenDate).put("generalToken", m.generalToken).put("serverDate", now())
            .put("exchangeTotal", m.exchangeTotal).put("exchangeLimit", chat.exchange.getInt("limit")).put("exchangeUnit", chat.exchange.getInt("unit"));
        if (types == null || types.contains("pets")) d.put("pets", m.petsSection());
        if (types == null || types.contains("actions")) d.put("actions", section(1, new JSONArray()));
        if (types == null || types.contains("rooms")) {
            JSONArray rooms = new JSONArray();
            for (Room r : m.rooms)
                rooms.put(new JSONObject().put("roomNo", r.roomNo).put("roomName", r.name).put("isDefault", r.roomNo == m.defaultRoom ? "Y" : "N")
                    .put("color", r.color).put("alterName", r.renamed ? 0 : 1).put("items", String.join(",", r.items)));
            d.put("rooms", section(m.txnoRooms, rooms));
        }
        if (types == null || types.contains("items")) {
            JSONArray items = new JSONArray();
            for (Item i : m.items) items.put(new JSONObject().put("itemUid", i.uid).put("itemId", i.itemId).put("cnt", i.cnt));
            d.put("items", section(m.txnoItems, items));
        }
        if (types == null || types.contains("toys")) {
            JSONArray toys = new JSONArray();
            for (Item i : m.toys) toys.put(new JSONObject().put("itemUid", i.uid).put("itemId", i.itemId).put("cnt", i.cnt));
            d.put("toys", section(m.txnoToys, toys));
        }
        if (types == null || types.contains("blocks")) d.put("blocks", new JSONObject().put("txno", m.blocks.size() + 1).put("blockList", String.join(",", m.blocks)));
        if (types == null || types.contains("achievements")) d.put("achievements", m.achievements);
        if (types == null || types.contains("noticeList")) d.put("noticeList", new JSONArray());
        for (Area area : areas) area.loginData(m, types, d);
        return d;
    }

    static JSONObject section(int txno, JSONArray data) throws JSONException {
        return new JSONObject().put("txno", txno).put("isAll", "Y").put("data", data);
    }

    Member member(Map<String, String> p) throws GameError {
        String uid = p.get("memberUid");
        Member m = uid == null ? null : members.get(uid);
        if (m == null) throw new GameError(ERR_REQUEST, "Unknown member " + uid);
        return m;
    }

    static String required(Map<String, String> p, String name) throws GameError {
        String value = p.get(name);
        if (value == null || value.isEmpty()) throw new GameError(ERR_REQUEST, "Missing " + name);
        return value;
    }

    static int intParam(Map<String, String> p, String name, int def) throws GameError {
        try {
            return p.containsKey(name) ? Integer.parseInt(p.get(name)) : def;
        } catch (NumberFormatException e) {
            throw new GameError(ERR_REQUEST, "Invalid " + name);
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static long startOfDay() {
        return now() - now() % 86400;
    }

    static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    static final class GameError extends Exception {
        final int code;

        GameError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Member {
        final String uid;
        final long regDate;
        String nickname = "";
        String deviceId = "";
        String nation = "", langType = "", sysLang = "", timeOffset = "";
        int cookie;
        long heart;
        long heartTime;
        String pushToken = "";
        int tokenNo;
        String ticket = "";
        String tokenDate = "";
        int generalToken, exchangeTotal;
        long lastServiceLog;
        String usageHelper;
        String profileImage = "";
        /** friends' and blocked members' uids */
        final Set<String> friends = new LinkedHashSet<>(), blocks = new LinkedHashSet<>();
        /** sign-in account type as the client sends it ("G" Google, "F" Facebook) -> its user id */
        final Map<String, String> links = new HashMap<>();
        final List<Pet> pets = new ArrayList<>();
        final List<Room> rooms = new ArrayList<>();
        final List<Item> items = new ArrayList<>();
        final List<Item> toys = new ArrayList<>();
        /** achievement key -> "Y", "N" or "point,goal" */
        final JSONObject achievements = new JSONObject();
        int defaultRoom = 1;
        int txnoPets = 1, txnoRooms = 1, txnoItems = 1, txnoToys = 1;

        Member(String uid, long regDate) {
            this.uid = uid;
            this.regDate = regDate;
        }

        void setLocale(Map<String, String> p) {
            nation = p.getOrDefault("nation", nation);
            langType = p.getOrDefault("langType", langType);
            sysLang = p.getOrDefault("sysLang", sysLang);
            timeOffset = p.getOrDefault("timeOffset", timeOffset);
        }

        Pet pet(String petUid) throws GameError {
            for (Pet pet : pets) if (pet.uid.equals(petUid)) return pet;
            throw new GameError(ERR_REQUEST, "Unknown pet " + petUid);
        }

        JSONObject petsSection() throws JSONException {
            JSONArray data = new JSONArray();
            for (Pet pet : pets)
                data.put(new JSONObject().put("petUid", pet.uid).put("petId", pet.petId).put("name", pet.name)
                    .put("status", pet.status).put("alterName", pet.alterName).put("roomNo", pet.roomNo).put("regDate", pet.regDate).put("adopt", pet.adopt)
                    .put("friendUid", pet.friendUid).put("giftMessage", pet.giftMessage));
            return section(txnoPets, data);
        }
    }

    static final class Pet {
        final String uid, petId;
        String name;
        /** 1 named, 2 a friend's gift to receive (ReceivePet), 3 to be named (SetPetName) */
        int status = 1;
        /** renames left */
        int alterName = 1;
        /** how it was adopted: H with hearts, else "" */
        String adopt = "";
        /** a gift's sender and message */
        String friendUid = "", giftMessage = "";
        int roomNo;
        final long regDate;

        Pet(String uid, String petId, String name, int roomNo, long regDate) {
            this.uid = uid;
            this.petId = petId;
            this.name = name;
            this.roomNo = roomNo;
            this.regDate = regDate;
        }
    }

    static final class Room {
        final int roomNo;
        String name = "";
        int color = 1;
        boolean renamed;
        /** the room's items as the client writes them: itemUid/itemId/x/y/direction/zOrder/itemData */
        final List<String> items = new ArrayList<>();

        Room(int roomNo) {
            this.roomNo = roomNo;
        }
    }

    static final class Item {
        final String uid, itemId;
        int cnt = 1;

        Item(String uid, String itemId) {
            this.uid = uid;
            this.itemId = itemId;
        }
    }
}

/*
 * Stand-in for the game server's room calls, for running and testing here (not the real server):
 * feeding, toys, pets' names and rooms, buying and naming rooms, decorating, the deco achievement,
 * the daily attendance reward, the daily gift, heart rewards, the notification list and the notices
 * that pop up in the room. Each call
 * is answered from the member's state (GameServer.Member) and this area's own state per member,
 * with the member's login data, as the client's room screens read it. Data: data/room.json.
 */
package com.qualavik.stubserver;

import com.qualavik.stubserver.GameServer.GameError;
import com.qualavik.stubserver.GameServer.Item;
import com.qualavik.stubserver.GameServer.Member;
import com.qualavik.stubserver.GameServer.Pet;
import com.qualavik.stubserver.GameServer.Room;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RoomArea implements GameServer.Area {
    private static final int PAGE = 20;
    private final GameServer server;
    private final JSONObject data;
    private final Map<String, State> states = new HashMap<>();
    private int nextFeedUid = 1;

    /** what this area keeps of a member */
    private static final class State {
        int attProc;
        long lastAttDate, lastHeartDate;
        int gifts;
        /** heart rewards granted, by index of the game data's heartRewards */
        final Map<Integer, Integer> heartRewards = new HashMap<>();
        /** the member's news, newest last */
        final List<JSONObject> feeds = new ArrayList<>();
        final Set<String> decoOrders = new HashSet<>();
    }

    RoomArea(GameServer server) throws IOException, JSONException {
        this.server = server;
        data = GameData.load("room.json");
    }

    private State state(Member m) {
        return states.computeIfAbsent(m.uid, k -> new State());
    }

    @Override
    public void loginData(Member m, java.util.Set<String> types, JSONObject d) throws JSONException {
        State s = state(m);
        d.put("attProc", s.attProc).put("lastAttDate", s.lastAttDate).put("lastHeartDate", s.lastHeartDate)
            .put("attReward", data.getJSONArray("attRewards"));
        if (types == null || types.contains("noticeList")) {
            // the notices whose showing time holds now pop up in the room
            JSONArray notices = data.getJSONArray("notices"), shown = new JSONArray();
            long now = GameServer.now();
            for (int i = 0; i < notices.length(); i++) {
                JSONObject n = notices.getJSONObject(i);
                if (n.optLong("showBeginDate") <= now && now <= n.optLong("showEndDate"))
                    shown.put(new JSONObject(n.toString()).put("noticeUid", String.valueOf(i + 1)));
            }
            d.put("noticeList", shown);
        }
    }

    @Override
    public JSONObject call(String call, Map<String, String> p, String base) throws JSONException, GameError {
        switch (call) {
            case "FeedingPet": return feed(server.member(p), p);
            case "UseItem": return useToy(server.member(p), p);
            case "ReceivePet": return receivePet(server.member(p), p);
            case "MovePet": return movePets(server.member(p), p);
            case "BuyRoom": return buyRoom(server.member(p), p);
            case "SetRoomName": return setRoomName(server.member(p), p);
            case "SetRoomDefault": {
                Member m = server.member(p);
                m.defaultRoom = room(m, GameServer.intParam(p, "roomNo", 0)).roomNo;
                m.txnoRooms++;
                return server.loginData(m, null);
            }
            case "SetRoomDeco": return setRoomDeco(server.member(p), p);
            case "GetAttReward": return attendance(server.member(p), p);
            case "GetHeartReward": return dailyGift(server.member(p));
            case "ProcHeartReward": return heartRewards(server.member(p));
            case "GetFeedList": return feedList(server.member(p), p);
            default: return null;
        }
    }

    /** FeedingPet(petUid, cookie): feeding n pets costs n times feedCost cookies */
    private JSONObject feed(Member m, Map<String, String> p) throws JSONException, GameError {
        m.pet(GameServer.required(p, "petUid"));
        int pets = GameServer.intParam(p, "cookie", 1);
        if (pets < 1 || pets > m.pets.size()) throw new GameError(GameServer.ERR_REQUEST, "Invalid cookie");
        pay(m, pets * data.getInt("feedCost"));
        return server.loginData(m, null);
    }

    /** UseItem(itemId, itemUid): one of the member's toys is used up */
    private JSONObject useToy(Member m, Map<String, String> p) throws JSONException, GameError {
        String uid = GameServer.required(p, "itemUid");
        Item toy = null;
        for (Item i : m.toys) if (i.uid.equals(uid)) toy = i;
        if (toy == null || toy.cnt < 1) throw new GameError(GameServer.ERR_REQUEST, "No such toy left");
        if (--toy.cnt == 0) m.toys.remove(toy);
        m.txnoToys++;
        return server.loginData(m, null);
    }

    /** ReceivePet(petUid, name): a friend's gift pet is named and becomes the member's */
    private JSONObject receivePet(Member m, Map<String, String> p) throws JSONException, GameError {
        Pet pet = m.pet(GameServer.required(p, "petUid"));
        if (pet.status != 2) throw new GameError(GameServer.ERR_REQUEST, "This pet is not a gift to receive");
        pet.name = GameServer.required(p, "name").trim();
        pet.status = 1;
        m.txnoPets++;
        return server.loginData(m, null);
    }

    /** MovePet(petUids, roomNo): the pets move into that room */
    private JSONObject movePets(Member m, Map<String, String> p) throws JSONException, GameError {
        Room room = room(m, GameServer.intParam(p, "roomNo", 0));
        List<Pet> pets = new ArrayList<>();
        for (String uid : GameServer.required(p, "petUids").split(",")) pets.add(m.pet(uid));
        for (Pet pet : pets) pet.roomNo = room.roomNo;
        m.txnoPets++;
        return server.loginData(m, null);
    }

    /** BuyRoom(color, roomName): a new room of that colour for roomCost cookies */
    private JSONObject buyRoom(Member m, Map<String, String> p) throws JSONException, GameError {
        int color = GameServer.intParam(p, "color", 0);
        String name = roomName(p);
        int roomNo = 1;
        for (Room r : m.rooms) {
            if (r.color == color) throw new GameError(GameServer.ERR_REQUEST, "You already have this room");
            roomNo = Math.max(roomNo, r.roomNo + 1);
        }
        if (color < 1 || color > 14) throw new GameError(GameServer.ERR_REQUEST, "Invalid color");
        pay(m, data.getInt("roomCost"));
        Room room = new Room(roomNo);
        room.color = color;
        room.name = name;
        m.rooms.add(room);
        m.txnoRooms++;
        return server.loginData(m, null);
    }

    /** SetRoomName(roomNo, roomName): a room can be renamed once */
    private JSONObject setRoomName(Member m, Map<String, String> p) throws JSONException, GameError {
        Room room = room(m, GameServer.intParam(p, "roomNo", 0));
        String name = roomName(p);
        if (room.renamed) throw new GameError(GameServer.ERR_REQUEST, "This room was already renamed");
        room.name = name;
        room.renamed = true;
        m.txnoRooms++;
        return server.loginData(m, null);
    }

    /**
     * SetRoomDeco(roomNo, costType C|H, orderId, itemsAdd, itemsDel, itemsMod): items are
     * "itemUid/itemId/x/y/direction/zOrder/itemData" ("itemUid/itemId" for removed ones); an added
     * item with uid 0 is bought for its cookie (or heart) cost. An order already done is not done again.
     */
    private JSONObject setRoomDeco(Member m, Map<String, String> p) throws JSONException, GameError {
        Room room = room(m, GameServer.intParam(p, "roomNo", 0));
        State s = state(m);
        String order = GameServer.required(p, "orderId");
        if (s.decoOrders.contains(order)) return server.loginData(m, null);
        boolean hearts = "H".equals(p.get("costType"));
        List<String> items = new ArrayList<>(room.items);
        for (String entry : list(p.get("itemsDel"))) items.removeIf(e -> sameUid(e, entry));
        for (String entry : list(p.get("itemsMod"))) {
            int at = indexOf(items, entry);
            if (at < 0) throw new GameError(GameServer.ERR_REQUEST, "No such item in the room: " + entry);
            items.set(at, entry);
        }
        long cost = 0;
        List<Item> bought = new ArrayList<>();
        for (String entry : list(p.get("itemsAdd"))) {
            String[] f = entry.split("/", 3);
            JSONObject item = server.gameData.find("items", f[1]);
            if (item == null || f.length < 3) throw new GameError(GameServer.ERR_REQUEST, "Unknown item " + entry);
            if ("0".equals(f[0])) {
                JSONObject sale = item.getJSONObject("sale");
                cost += hearts ? sale.optInt("heartCost", 0) : sale.getInt("cookieCost");
                Item owned = new Item(server.newUid(), f[1]);
                bought.add(owned);
                items.add(owned.uid + "/" + f[1] + "/" + f[2]);
            } else {
                if (!owns(m, f[0]) || indexOf(items, entry) >= 0) throw new GameError(GameServer.ERR_REQUEST, "Item not yours to place: " + entry);
                items.add(entry);
            }
        }
        if (hearts) {
            if (m.heart < cost) throw new GameError(GameServer.ERR_REQUEST, "Not enough hearts: this costs " + cost);
            m.heart -= cost;
        } else {
            pay(m, (int) cost);
        }
        m.items.addAll(bought);
        room.items.clear();
        room.items.addAll(items);
        s.decoOrders.add(order);
        if (!bought.isEmpty()) m.txnoItems++;
        m.txnoRooms++;
        return server.loginData(m, null);
    }

    /**
     * GetAttReward([day]): with day, that day's reward of the seven, once a day, the days in turn;
     * the reply holds the reward list and the reward granted.
     */
    private JSONObject attendance(Member m, Map<String, String> p) throws JSONException, GameError {
        State s = state(m);
        JSONObject reward = null;
        if (p.containsKey("day")) {
            if (s.lastAttDate > 0 && day(m, s.lastAttDate) == day(m, GameServer.now()))
                throw new GameError(GameServer.ERR_REQUEST, "Today's attendance reward was already received");
            int day = s.attProc % 7 + 1;
            if (GameServer.intParam(p, "day", 0) != day) throw new GameError(GameServer.ERR_REQUEST, "Invalid day");
            JSONObject r = data.getJSONArray("attRewards").getJSONObject(day - 1);
            reward = grant(m, r.getString("type"), r.getString("reward"), r.getInt("cnt"));
            s.attProc = day;
            s.lastAttDate = GameServer.now();
        }
        return server.loginData(m, null).put("reward", reward);
    }

    /** GetHeartReward: the daily gift, once a day, the gifts of room.json in turn */
    private JSONObject dailyGift(Member m) throws JSONException, GameError {
        State s = state(m);
        if (s.lastHeartDate > 0 && day(m, s.lastHeartDate) == day(m, GameServer.now()))
            throw new GameError(GameServer.ERR_REQUEST, "Today's gift was already received");
        JSONArray gifts = data.getJSONArray("gifts");
        JSONObject g = gifts.getJSONObject(s.gifts++ % gifts.length());
        String type = g.getString("type");
        JSONObject reward = grant(m, type, g.optString("P".equals(type) ? "petId" : "itemId", String.valueOf(g.optInt("cookie"))),
            g.optInt("cnt", g.optInt("cookie", 1)));
        s.lastHeartDate = GameServer.now();
        addFeed(s, "DG", "Today's gift is here!", m).put("status", "1");
        return server.loginData(m, null).put("reward", reward);
    }

    /** ProcHeartReward: each heart reward (game data's heartRewards) whose goal the member's hearts reached again */
    private JSONObject heartRewards(Member m) throws JSONException, GameError {
        State s = state(m);
        JSONArray rules = server.gameData.data.getJSONArray("heartRewards");
        for (int i = 0; i < rules.length(); i++) {
            JSONObject r = rules.getJSONObject(i);
            int reached = (int) (m.heart / r.getLong("goal"));
            for (int n = s.heartRewards.getOrDefault(i, 0); n < reached; n++) {
                grant(m, r.getString("rewardType"), r.getString("reward"), r.getInt("cnt"));
                addFeed(s, "HR", "Your pets collected " + (n + 1) * r.getLong("goal") + " hearts: here is your reward!", m)
                    .put("rewardType", r.getString("rewardType")).put("reward", r.getString("reward")).put("cnt", r.getInt("cnt"));
            }
            s.heartRewards.put(i, Math.max(reached, s.heartRewards.getOrDefault(i, 0)));
        }
        return server.loginData(m, null);
    }

    /** whether a heart reward's goal was reached again since the last ProcHeartReward (the puzzle's game data then asks for it) */
    boolean heartRewardDue(Member m) throws JSONException {
        JSONArray rules = server.gameData.data.getJSONArray("heartRewards");
        for (int i = 0; i < rules.length(); i++)
            if (m.heart / rules.getJSONObject(i).getLong("goal") > state(m).heartRewards.getOrDefault(i, 0)) return true;
        return false;
    }

    /** GetFeedList(filter N|P, [prevUid]): the server notices (N) or the member's news (P), newest first, a page at a time */
    private JSONObject feedList(Member m, Map<String, String> p) throws JSONException, GameError {
        List<JSONObject> all = new ArrayList<>();
        if ("N".equals(p.get("filter"))) {
            JSONArray notices = data.getJSONArray("notices");
            for (int i = 0; i < notices.length(); i++)
                all.add(0, new JSONObject(notices.getJSONObject(i).toString()).put("feedUid", i + 1).put("type", "NT"));
        } else {
            for (JSONObject f : state(m).feeds) all.add(0, f);
        }
        int prevUid = GameServer.intParam(p, "prevUid", Integer.MAX_VALUE);
        JSONArray page = new JSONArray();
        int left = 0;
        for (JSONObject f : all) {
            if (f.getInt("feedUid") >= prevUid) continue;
            if (page.length() < PAGE) page.put(f);
            else left++;
        }
        JSONObject body = new JSONObject().put("feedList", page).put("hasMore", left > 0 ? "Y" : "N");
        if (left > 0) body.put("prevUid", page.getJSONObject(page.length() - 1).getInt("feedUid"));
        return body;
    }

    /** grants a reward (C/2 cookies, I item, T toy, P pet to be named); returns it as the client reads it */
    private JSONObject grant(Member m, String type, String reward, int cnt) throws JSONException {
        JSONObject r = new JSONObject().put("type", type).put("cnt", cnt);
        switch (type) {
            case "C":
            case "2":
                m.cookie += Integer.parseInt(reward);
                return r.put("cookie", Integer.parseInt(reward));
            case "I":
                for (int i = 0; i < cnt; i++) m.items.add(new Item(server.newUid(), reward));
                m.txnoItems++;
                return r.put("itemId", reward);
            case "T": {
                Item toy = null;
                for (Item i : m.toys) if (i.itemId.equals(reward)) toy = i;
                if (toy == null) {
                    m.toys.add(toy = new Item(server.newUid(), reward));
                    toy.cnt = 0;
                }
                toy.cnt += cnt;
                m.txnoToys++;
                return r.put("itemId", reward);
            }
            case "P": {
                Pet pet = new Pet(server.newUid(), reward, "", m.defaultRoom, GameServer.now());
                pet.status = 3;
                m.pets.add(pet);
                m.txnoPets++;
                return r.put("petId", reward);
            }
            default:
                throw new JSONException("Unknown reward type " + type);
        }
    }

    private JSONObject addFeed(State s, String type, String message, Member m) throws JSONException {
        JSONObject f = new JSONObject().put("feedUid", nextFeedUid++).put("type", type).put("message", message)
            .put("regDate", String.valueOf(GameServer.now())).put("petId", m.pets.get(0).petId);
        s.feeds.add(f);
        return f;
    }

    private static void pay(Member m, int cookies) throws GameError {
        if (m.cookie < cookies) throw new GameError(GameServer.ERR_REQUEST, "Not enough cookies: this costs " + cookies + ", you have " + m.cookie);
        m.cookie -= cookies;
    }

    private static String roomName(Map<String, String> p) throws GameError {
        String name = p.getOrDefault("roomName", "").trim();
        if (name.isEmpty()) throw new GameError(GameServer.ERR_REQUEST, "Enter a room name");
        return name;
    }

    private static Room room(Member m, int roomNo) throws GameError {
        for (Room r : m.rooms) if (r.roomNo == roomNo) return r;
        throw new GameError(GameServer.ERR_REQUEST, "Unknown room " + roomNo);
    }

    private static boolean owns(Member m, String itemUid) {
        for (Item i : m.items) if (i.uid.equals(itemUid)) return true;
        return false;
    }

    private static List<String> list(String items) {
        List<String> result = new ArrayList<>();
        if (items != null) for (String e : items.split(",")) if (!e.isEmpty()) result.add(e);
        return result;
    }

    private static boolean sameUid(String a, String b) {
        return a.substring(0, a.indexOf('/')).equals(b.substring(0, b.indexOf('/')));
    }

    private static int indexOf(List<String> items, String entry) {
        for (int i = 0; i < items.size(); i++) if (sameUid(items.get(i), entry)) return i;
        return -1;
    }

    /** the member's day number, in the time zone its client sends (timeOffset hours) */
    private static long day(Member m, long seconds) {
        double offset = m.timeOffset.isEmpty() ? 0 : Double.parseDouble(m.timeOffset);
        return (seconds + (long) (offset * 3600)) / 86400;
    }
}

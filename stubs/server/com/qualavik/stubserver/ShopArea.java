/*
 * Stand-in for the game server's shop calls (not the real server), part of GameServer: the pet
 * park (GetPetInfo with the event's gift, GetSpecialReward, ReservePet, CheckServer, SyncPurchaseInfo for pets and pet actions), the cookie store
 * (SyncPurchaseInfo for a store purchase, GetCookieHistory), the toy store (SyncPurchaseInfo for
 * toys, SetAchievement) and the pet spin (GetSpinReward). Prices and products are the sale fields
 * of gamedata.json, the rest is data/shop.json. Each member's spins, owned pet actions, toys,
 * achievements, reservations, store purchases and cookie history are kept here; cookies, hearts,
 * pets and items are the member's own fields. A member linked to a sign-in account gets the
 * package offer and the second pet chance in the login data.
 */
package com.qualavik.stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ShopArea implements GameServer.Area {
    /** SyncPurchaseInfo: that store purchase was already credited (the client then consumes it) */
    static final int ERR_DONE = 211;

    private final GameServer server;
    private final JSONObject shop;
    private final Map<String, Shopper> shoppers = new HashMap<>();
    /** purchase tokens of store purchases already credited, of every member */
    private final Set<String> usedTokens = new HashSet<>();
    private final Random random = new Random();

    ShopArea(GameServer server) throws IOException, JSONException {
        this.server = server;
        shop = GameData.load("shop.json");
    }

    /** a member's shop state */
    private final class Shopper {
        int spin = shop.optInt("newMemberSpin");
        int txnoActions = 1;
        /** pet id -> its owned action ids */
        final Map<String, Set<Integer>> actions = new LinkedHashMap<>();
        final Set<String> reserved = new HashSet<>();
        /** event gifts received, by eventUid */
        final Set<String> events = new HashSet<>();
        /** the minute (seconds) the member was first seen linked to a sign-in account, 0 before */
        long linkedAt;
        /** newest first: {text, cookie, regDate} */
        final List<JSONObject> history = new ArrayList<>();
    }

    private Shopper shopper(GameServer.Member m) {
        return shoppers.computeIfAbsent(m.uid, uid -> new Shopper());
    }

    @Override
    public JSONObject call(String call, Map<String, String> p, String base) throws JSONException, GameServer.GameError {
        switch (call) {
            case "GetPetInfo": {
                JSONObject body = new JSONObject().put("updateDate", server.gameData.data.getLong("saleDate"))
                    .put("pets", server.gameData.saleInfo("pets")).put("ads", server.gameData.data.getString("offerwalls"))
                    .put("cookies", server.gameData.data.getJSONArray("cookies"));
                // the event's gift, to a member who has not received it
                GameServer.Member m = server.members.get(p.get("memberUid"));
                JSONObject gift = shop.getJSONObject("eventGift");
                if (m != null && !shopper(m).events.contains(gift.getString("eventUid"))) body.put("eventGift", gift);
                return body;
            }
            case "GetSpecialReward":
                return specialReward(server.member(p), GameServer.required(p, "eventUid"));
            case "CheckServer":
                return new JSONObject().put("serverDate", GameServer.now());
            case "ReservePet": {
                GameServer.Member m = server.member(p);
                JSONObject pet = saleData("pets", GameServer.required(p, "petId"));
                shopper(m).reserved.add(pet.getString("id"));
                return new JSONObject().put("petId", pet.getString("id"));
            }
            case "SyncPurchaseInfo":
                return syncPurchase(server.member(p), p);
            case "GetCookieHistory":
                return new JSONObject().put("history", new JSONArray(shopper(server.member(p)).history));
            case "SetAchievement":
                return achieve(server.member(p), GameServer.required(p, "type"));
            case "GetSpinReward":
                return spin(server.member(p));
            default:
                return null;
        }
    }

    /** the member's spins (and spin videos), pet actions, toys and achievements in the login data (sections named in types, all when null) */
    @Override
    public void loginData(GameServer.Member m, Set<String> types, JSONObject d) throws JSONException {
        Shopper s = shopper(m);
        // spin videos "watched/allowed" today: none is watched, as no video ad fills here
        JSONObject settings = server.gameData.data.getJSONObject("settings");
        d.put("spin", s.spin).put("sProc", "0/" + settings.getInt("videoPerDay"));
        // a member linked to a sign-in account is offered the package and the second pet chance
        // (pc2Info's opens and reward pet, fields 3 and 4) from the minute of the link on
        if (!m.links.isEmpty() && s.linkedAt == 0) s.linkedAt = GameServer.now() / 60 * 60;
        String[] pc2 = settings.getString("pc2Info").split("/");
        d.put("showPackage", s.linkedAt > 0 ? "Y" : "N").put("packageBeginDate", s.linkedAt)
            .put("pc2BeginDate", s.linkedAt).put("pc2Proc", "0/" + pc2[3]).put("pc2Reward", pc2[4]);
        if (types == null || types.contains("actions")) {
            JSONArray data = new JSONArray();
            for (Map.Entry<String, Set<Integer>> e : s.actions.entrySet()) {
                StringBuilder ids = new StringBuilder();
                for (int id : e.getValue()) ids.append(ids.length() == 0 ? "" : ",").append(id);
                data.put(new JSONObject().put("petId", e.getKey()).put("actionIds", ids));
            }
            d.put("actions", GameServer.section(s.txnoActions, data));
        }
    }

    /**
     * SyncPurchaseInfo: a pet action (petId, actionId) or a pet (petId; type H hearts, C cookies,
     * or a store purchase, given to the friendUid it names) bought for the member, a toy (itemId, type C) bought with cookies, or
     * cookies (itemId, a store purchase) credited.
     */
    private JSONObject syncPurchase(GameServer.Member m, Map<String, String> p) throws JSONException, GameServer.GameError {
        Shopper s = shopper(m);
        // a store purchase: the store's signed data (productId, purchaseToken, ...)
        JSONObject signed = p.containsKey("signedData") ? new JSONObject(p.get("signedData")) : null;
        String token = signed == null ? null : signed.optString("purchaseToken", null);
        if (token != null && usedTokens.contains(token)) throw new GameServer.GameError(ERR_DONE, "This purchase is already complete");
        String petId = p.get("petId");
        if (petId != null && p.containsKey("actionId")) {
            JSONObject pet = saleData("pets", petId);
            int actionId = GameServer.intParam(p, "actionId", 0);
            if (!hasAction(actionId)) throw new GameServer.GameError(GameServer.ERR_REQUEST, "Unknown action " + actionId);
            Set<Integer> owned = s.actions.computeIfAbsent(petId, id -> new LinkedHashSet<>());
            if (owned.contains(actionId)) throw new GameServer.GameError(GameServer.ERR_REQUEST, "The action is already yours");
            pay(m, pet.getJSONObject("sale").optInt("cookie"), String.format(text("action"), pet.getString("name")));
            owned.add(actionId);
            s.txnoActions++;
        } else if (petId != null) {
            JSONObject pet = saleData("pets", petId);
            JSONObject sale = pet.getJSONObject("sale");
            if (token != null) {
                storePurchase(signed, "pet_" + petId);
            } else if ("H".equals(p.get("type"))) {
                int hearts = sale.optInt("heartCnt");
                if (hearts <= 0) throw new GameServer.GameError(GameServer.ERR_REQUEST, "This pet is not adopted with hearts");
                if (m.heart < hearts) throw new GameServer.GameError(GameServer.ERR_REQUEST, "Not enough hearts");
                m.heart -= hearts;
            } else if ("C".equals(p.get("type"))) {
                // the price falls with the pet's actions the member owns: cookieCost * (not owned) / all
                int all = shop.getJSONArray("petActionIds").length();
                Set<Integer> owned = s.actions.getOrDefault(petId, new HashSet<>());
                pay(m, sale.optInt("cookieCost") * (all - owned.size()) / all, String.format(text("pet"), pet.getString("name")));
            } else {
                throw new GameServer.GameError(GameServer.ERR_REQUEST, "No payment for this pet");
            }
            GameServer.Member owner = token != null && p.containsKey("friendUid") ? server.members.get(p.get("friendUid")) : m;
            if (owner == null) throw new GameServer.GameError(GameServer.ERR_REQUEST, "Unknown friend " + p.get("friendUid"));
            GameServer.Pet added = addPet(owner, petId);
            added.adopt = token == null && "H".equals(p.get("type")) ? "H" : "";
            if (owner != m) {
                // a gift: the friend receives it (ReceivePet) with the sender's message
                added.status = 2;
                added.friendUid = m.uid;
                added.giftMessage = p.getOrDefault("giftMessage", "");
            }
        } else {
            String itemId = GameServer.required(p, "itemId");
            JSONObject cookies = cookieProduct(itemId);
            if (cookies != null) {
                if (token == null) throw new GameServer.GameError(GameServer.ERR_REQUEST, "No payment for " + itemId);
                storePurchase(signed, itemId);
                int count = cookies.getInt("count") + cookies.optInt("bonus");
                m.cookie += count;
                record(s, String.format(text("cookies"), count), count);
            } else {
                JSONObject item = saleData("items", itemId);
                if (!"C".equals(p.get("type"))) throw new GameServer.GameError(GameServer.ERR_REQUEST, "No payment for " + itemId);
                JSONObject sale = item.getJSONObject("sale");
                pay(m, sale.getInt("cookieCost"), String.format(text("toy"), item.getString("name")));
                addToy(m, itemId, sale.optInt("count", 1));
            }
        }
        return server.loginData(m, null);
    }

    /** GetSpecialReward(eventUid): the event's gift (shop.json's eventGift, a pet's action) is the member's, once */
    private JSONObject specialReward(GameServer.Member m, String eventUid) throws JSONException, GameServer.GameError {
        JSONObject gift = shop.getJSONObject("eventGift");
        if (!gift.getString("eventUid").equals(eventUid)) throw new GameServer.GameError(GameServer.ERR_REQUEST, "No such event " + eventUid);
        Shopper s = shopper(m);
        if (!s.events.add(eventUid)) throw new GameServer.GameError(GameServer.ERR_REQUEST, "The gift was already received");
        s.actions.computeIfAbsent(gift.getString("petId"), id -> new LinkedHashSet<>()).add(gift.getInt("actionId"));
        s.txnoActions++;
        return server.loginData(m, null).put("reward", new JSONObject().put("petId", gift.getString("petId")).put("actionId", gift.getInt("actionId")));
    }

    /** a store purchase of that product (the purchase's productId) is taken: its token is used up */
    private void storePurchase(JSONObject signed, String productId) throws JSONException, GameServer.GameError {
        if (!productId.equals(signed.optString("productId")))
            throw new GameServer.GameError(GameServer.ERR_REQUEST, "The purchase is not for " + productId);
        usedTokens.add(signed.getString("purchaseToken"));
    }

    /** SetAchievement(type = goal): the goal is reached once, and its reward (gamedata's achievementRewards) credited */
    private JSONObject achieve(GameServer.Member m, String goal) throws JSONException, GameServer.GameError {
        JSONObject reward = null;
        JSONArray rewards = server.gameData.data.getJSONArray("achievementRewards");
        for (int i = 0; i < rewards.length(); i++)
            if (rewards.getJSONObject(i).getString("goal").equals(goal)) reward = rewards.getJSONObject(i);
        if (reward == null) throw new GameServer.GameError(GameServer.ERR_REQUEST, "Unknown achievement " + goal);
        if (m.achievements.has(goal)) throw new GameServer.GameError(GameServer.ERR_REQUEST, "The reward was already received");
        m.achievements.put(goal, "Y");
        credit(m, reward.getString("type"), reward.getString("reward"), reward.optInt("cnt", 1), String.format(text("achievement"), goal));
        return server.loginData(m, null);
    }

    /** GetSpinReward: one of the member's spins, for a reward of shop.json's wheel drawn by weight, credited */
    private JSONObject spin(GameServer.Member m) throws JSONException, GameServer.GameError {
        Shopper s = shopper(m);
        if (s.spin <= 0) throw new GameServer.GameError(GameServer.ERR_REQUEST, "No spins left");
        JSONArray rewards = shop.getJSONArray("spinRewards");
        int total = 0;
        for (int i = 0; i < rewards.length(); i++) total += rewards.getJSONObject(i).getInt("weight");
        int pick = random.nextInt(total);
        JSONObject reward = rewards.getJSONObject(0);
        for (int i = 0; i < rewards.length(); i++) {
            reward = rewards.getJSONObject(i);
            pick -= reward.getInt("weight");
            if (pick < 0) break;
        }
        s.spin--;
        credit(m, reward.getString("kind"), reward.getString("reward"), reward.getInt("cnt"), text("spin"));
        JSONObject body = server.loginData(m, null);
        return body.put("reward", new JSONObject().put("type", reward.getInt("type")).put("reward", reward.getString("reward"))
            .put("cnt", reward.getInt("cnt")));
    }

    /** a reward of kind C (reward cookies), H (reward hearts), P (pet reward), I (item reward) or T (cnt toys reward) */
    private void credit(GameServer.Member m, String kind, String reward, int cnt, String why) throws JSONException, GameServer.GameError {
        switch (kind) {
            case "C":
                m.cookie += Integer.parseInt(reward);
                record(shopper(m), why, Integer.parseInt(reward));
                break;
            case "H":
                m.heart += Integer.parseInt(reward);
                break;
            case "P":
                addPet(m, saleData("pets", reward).getString("id"));
                break;
            case "T":
                addToy(m, reward, cnt);
                break;
            default:
                m.items.add(new GameServer.Item(server.newUid(), saleData("items", reward).getString("id")));
                m.txnoItems++;
        }
    }

    /** takes the cookies for what was bought, refused when the member has too few */
    private void pay(GameServer.Member m, int cookies, String what) throws JSONException, GameServer.GameError {
        if (m.cookie < cookies) throw new GameServer.GameError(GameServer.ERR_REQUEST, "Not enough cookies: " + cookies + " needed, " + m.cookie + " held");
        m.cookie -= cookies;
        if (cookies > 0) record(shopper(m), what, -cookies);
    }

    /** a new pet in the member's default room, unnamed until SetPetName */
    private GameServer.Pet addPet(GameServer.Member m, String petId) {
        GameServer.Pet pet = new GameServer.Pet(server.newUid(), petId, "", m.rooms.get(0).roomNo, GameServer.now());
        pet.status = 3;
        m.pets.add(pet);
        m.txnoPets++;
        return pet;
    }

    private void addToy(GameServer.Member m, String itemId, int count) throws JSONException, GameServer.GameError {
        String id = saleData("items", itemId).getString("id");
        GameServer.Item toy = null;
        for (GameServer.Item i : m.toys) if (i.itemId.equals(id)) toy = i;
        if (toy == null) {
            m.toys.add(toy = new GameServer.Item(server.newUid(), id));
            toy.cnt = 0;
        }
        toy.cnt += count;
        m.txnoToys++;
    }

    private void record(Shopper s, String text, int cookie) throws JSONException {
        s.history.add(0, new JSONObject().put("text", text).put("cookie", cookie).put("regDate", GameServer.now()));
    }

    private boolean hasAction(int actionId) throws JSONException {
        JSONArray ids = shop.getJSONArray("petActionIds");
        for (int i = 0; i < ids.length(); i++) if (ids.optInt(i) == actionId) return true;
        return false;
    }

    /** a pet or item of gamedata.json with its sale fields */
    private JSONObject saleData(String key, String id) throws JSONException, GameServer.GameError {
        JSONObject obj = server.gameData.find(key, id);
        if (obj == null || !obj.has("sale")) throw new GameServer.GameError(GameServer.ERR_REQUEST, "Not on sale: " + id);
        return obj;
    }

    private JSONObject cookieProduct(String itemId) throws JSONException {
        JSONArray cookies = server.gameData.data.getJSONArray("cookies");
        for (int i = 0; i < cookies.length(); i++) if (cookies.getJSONObject(i).getString("itemId").equals(itemId)) return cookies.getJSONObject(i);
        return null;
    }

    private String text(String key) throws JSONException {
        return shop.getJSONObject("texts").getString(key);
    }
}

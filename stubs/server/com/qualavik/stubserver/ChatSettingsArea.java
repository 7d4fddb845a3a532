/*
 * Stand-in for the game server's chat and settings calls, and for the two outside chat hosts, for
 * running and testing here (not the real services):
 * - the chat host (ChatbotRawData.callGPTUrl, handed out by GetChatbotInfos as <server>/chat/...):
 *   streams a plain-text reply made from the last user message it receives, with the attitude score
 *   marker (U+2117 n U+2117) when the prompt asks for one, or, with nothing said, from the situation,
 *   study topic, game or topic the prompt names; not an AI, a stand-in;
 * - the prompt host (Schedules' CallPromptHellopet, pointed here by -Dmylittlepet.chatPrompt):
 *   a day plan for the pet and date it is asked for;
 * - the game server's SyncTokenCount (with cookies exchanged for tokens), SetNotification,
 *   SetPromotionCode, DisconnectExternalAuth, Deregister, GetHelpList and ReportBug,
 *   answered from the member's state; each help entry's page (its link, on this server: plain
 *   HTML with the entry's title). Data: stubs/server/data/settings.json.
 */
package com.qualavik.stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChatSettingsArea implements GameServer.Area {
    private final GameServer server;
    private final JSONObject data;
    /** the cookies-for-tokens rule: a day's limit, the unit of one exchange, cookies per token */
    final JSONObject exchange;
    /** per member uid: the friend notification switch, used promotion codes, bug reports */
    private final Map<String, Boolean> friendNoti = new HashMap<>();
    private final Map<String, Set<String>> usedCodes = new HashMap<>();
    final Map<String, List<String>> reports = new HashMap<>();

    ChatSettingsArea(GameServer server) throws IOException, JSONException {
        this.server = server;
        data = GameData.load("settings.json");
        exchange = data.getJSONObject("exchange");
    }

    @Override
    public JSONObject call(String call, Map<String, String> p, String base) throws JSONException, GameServer.GameError {
        switch (call) {
            case "CallPromptHellopet":
                return new JSONObject().put("data", dayPlan(GameServer.required(p, "hellopetId"), GameServer.required(p, "targetDate")).toString());
            case "SyncTokenCount":
                return syncTokenCount(server.member(p), p);
            case "SetNotification": {
                GameServer.Member m = server.member(p);
                friendNoti.put(m.uid, "Y".equals(GameServer.required(p, "friendNoti")));
                return new JSONObject().put("friendNoti", friendNoti.get(m.uid) ? "Y" : "N");
            }
            case "SetPromotionCode": {
                GameServer.Member m = server.member(p);
                String code = GameServer.required(p, "pCode").trim();
                JSONObject codes = data.getJSONObject("promotionCodes");
                if (!codes.has(code)) throw new GameServer.GameError(GameServer.ERR_REQUEST, "Unknown promotion code " + code);
                if (!usedCodes.computeIfAbsent(m.uid, k -> new HashSet<>()).add(code))
                    throw new GameServer.GameError(GameServer.ERR_REQUEST, "Promotion code " + code + " was already used");
                m.cookie += codes.getInt(code);
                return new JSONObject().put("cookie", m.cookie);
            }
            case "DisconnectExternalAuth": {
                GameServer.Member m = server.member(p);
                String type = GameServer.required(p, "type");
                if (m.links.remove(type) == null) throw new GameServer.GameError(GameServer.ERR_REQUEST, "No " + type + " account is linked");
                return new JSONObject();
            }
            case "Deregister":
                server.members.remove(server.member(p).uid);
                return new JSONObject();
            case "GetHelpList":
                return helpList(Long.parseLong(p.getOrDefault("updateDate", "0")), base);
            case "ReportBug": {
                GameServer.Member m = server.member(p);
                String text = GameServer.required(p, "text").trim();
                if (text.isEmpty()) throw new GameServer.GameError(GameServer.ERR_REQUEST, "Missing text");
                reports.computeIfAbsent(m.uid, k -> new ArrayList<>()).add(p.getOrDefault("type", "") + ": " + text);
                return new JSONObject();
            }
            default:
                return null;
        }
    }

    /** SyncTokenCount(generalToken[, exchangeCnt]): the client's count, plus tokens bought with cookies up to the day's limit */
    private JSONObject syncTokenCount(GameServer.Member m, Map<String, String> p) throws JSONException, GameServer.GameError {
        String today = GameServer.today();
        if (!today.equals(m.tokenDate)) m.exchangeTotal = 0;
        m.generalToken = GameServer.intParam(p, "generalToken", m.generalToken);
        int exchange = GameServer.intParam(p, "exchangeCnt", 0);
        if (exchange > 0) {
            int cost = exchange * this.exchange.getInt("cookiePerToken");
            if (m.exchangeTotal + exchange > this.exchange.getInt("limit"))
                throw new GameServer.GameError(GameServer.ERR_REQUEST, "No more exchanges today");
            if (m.cookie < cost) throw new GameServer.GameError(GameServer.ERR_REQUEST, "Not enough cookies");
            m.cookie -= cost;
            m.generalToken += exchange;
            m.exchangeTotal += exchange;
        }
        m.tokenDate = today;
        return new JSONObject().put("tokenDate", m.tokenDate).put("generalToken", m.generalToken)
            .put("ticket", m.ticket).put("cookie", m.cookie).put("exchangeTotal", m.exchangeTotal);
    }

    /** the help entries newer than updateDate (none when the client's cache is current), and the newest date; links point at base */
    private JSONObject helpList(long updateDate, String base) throws JSONException {
        JSONArray all = data.getJSONArray("help"), newer = new JSONArray();
        long latest = 0;
        for (int i = 0; i < all.length(); i++) latest = Math.max(latest, all.getJSONObject(i).getLong("regDate"));
        if (updateDate < latest)
            for (int i = 0; i < all.length(); i++) {
                JSONObject entry = new JSONObject(all.getJSONObject(i).toString());
                newer.put(entry.put("seq", i + 1).put("link", base + entry.getString("link")));
            }
        return new JSONObject().put("help", newer).put("updateDate", latest);
    }

    /** the page of the help entry whose link is path: plain HTML with its title; null for no entry */
    String helpPage(String path) throws JSONException {
        JSONArray all = data.getJSONArray("help");
        for (int i = 0; i < all.length(); i++) {
            if (!all.getJSONObject(i).getString("link").equals(path)) continue;
            String title = all.getJSONObject(i).getString("title").replace("&", "&amp;").replace("<", "&lt;");
            return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body><h1>" + title + "</h1></body></html>\n";
        }
        return null;
    }

    /** {"schedule":{"HH:00~HH:00":activity,...}}: the day's activities two hours apart from 07:00, in an order set by pet and date */
    private JSONObject dayPlan(String petId, String date) throws JSONException {
        JSONArray day = data.getJSONArray("day");
        int shift = Math.floorMod((petId + date).hashCode(), day.length());
        JSONObject schedule = new JSONObject();
        for (int i = 0; i < day.length(); i++) {
            int hour = 7 + 2 * i;
            schedule.put(String.format("%02d:00~%02d:00", hour, hour + 2), day.getString((i + shift) % day.length()));
        }
        return new JSONObject().put("schedule", schedule);
    }

    private static final Pattern STAGE_SUBJECT = Pattern.compile("\\[(SITUATION|STUDY TOPIC|GAME SCENARIO|TOPIC)\\]\n (.+)");

    /** The chat host: streams, a few words at a time, a reply to the last user message of the "messages" it is sent. */
    static void chat(HttpExchange ex) throws Exception {
        Map<String, String> p = GameServer.readParams(ex);
        JSONArray messages = new JSONArray(p.getOrDefault("messages", "[]"));
        String said = "";
        boolean wantsScore = false;
        Matcher subject = null;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if ("user".equals(m.optString("role"))) said = m.optString("content").trim();
            if ("system".equals(m.optString("role")) && m.optString("content").contains("score")) wantsScore = true;
            // a situation, study topic, game scenario or topic that the prompt sets the chat in
            Matcher s = STAGE_SUBJECT.matcher(m.optString("content"));
            if ("system".equals(m.optString("role")) && s.find()) subject = s;
        }
        String reply;
        if (said.isEmpty() && subject != null) {
            reply = "Let us start the " + subject.group(1).toLowerCase() + ": " + subject.group(2).trim();
        } else if (said.isEmpty()) {
            reply = "Hello! What shall we talk about today?";
        } else {
            String[] words = said.split("\\s+");
            String longest = "";
            for (String w : words) if (w.replaceAll("\\W", "").length() >= longest.length()) longest = w.replaceAll("\\W", "");
            reply = "You said \"" + said + "\". Tell me more about " + (longest.isEmpty() ? "that" : longest) + "!";
            if (wantsScore) reply += " \u2117" + Math.min(10, 4 + words.length) + "\u2117";
        }
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        for (String piece : reply.split("(?<= )")) {
            out.write(piece.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}

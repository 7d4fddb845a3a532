/*
 * Stand-in game server, puzzle game and master road (not the real server): GetGameData,
 * StartMission, CompleteMission, BuyGameItem, UseGameItem, GetGameRankList, StartRoad,
 * GetRoadData, ReceiveRoadReward, answered from each member's game state (tickets, items,
 * scores, levels, road stage) kept here; the road's progress is counted from the member's
 * hearts, cookies and pets. Data: stubs/server/data/game.json.
 */
package com.qualavik.stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GameArea implements GameServer.Area {
    /** the client's item order (GameItemType): Timer, Cross, Combo, MagicPortion, Pig */
    private static final List<String> ITEM_IDS = List.of("TM", "CR", "CB", "MP", "KK");

    private final GameServer server;
    /**
     * The "puzzle" and "road" sections of game.json, read once when the area is built.
     */
    private final JSONObject puzzle, road;
    /**
     * Game state by member uid, created on first use by player().
     */
    private final Map<String, Player> players = new HashMap<>();

    GameArea(GameServer server) throws IOException, JSONException {
        this.server = server;
        JSONObject data = GameData.load("game.json");
        puzzle = data.getJSONObject("puzzle");
        road = data.getJSONObject("road");
    }

    /** one member's game state; plays and clears count per day */
    private static final class Player {
        /**
         * level is the highest stage cleared; today and clear count today's plays and clears;
         * bought counts the extra tickets bought today.
         */
        int level, highScore, today, clear, bought;
        /**
         * Time of the current high score, sent as the rank row's regDate.
         */
        long scoreDate;
        /**
         * The date of the last daily reset; starting as "" makes the first player() call reset.
         */
        String day = "";
        /**
         * Counts indexed as in ITEM_IDS; for the first three (the upgrades) the count is the
         * item's level.
         */
        final int[] items = new int[ITEM_IDS.size()];
        /** road stage: 0 not started, -1 completed */
        int stage;
    }

    /**
     * Returns null for any call name this area does not handle.
     */
    @Override
    public JSONObject call(String call, Map<String, String> p, String base) throws JSONException, GameServer.GameError {
        switch (call) {
            case "GetGameData":
                return gameData(server.member(p));
            case "StartMission": {
                Player pl = player(server.member(p));
                // With "tickets" 5 and 2 bought, seven plays are allowed today, and the eighth
                // StartMission fails.
                if (pl.today >= totalToday(pl)) throw new GameServer.GameError(GameServer.ERR_REQUEST, "No tickets left today");
                pl.today++;
                return new JSONObject().put("today", pl.today).put("items", items(pl));
            }
            case "CompleteMission":
                return complete(server.member(p), p);
            case "BuyGameItem":
                return buy(server.member(p), GameServer.required(p, "itemId"));
            case "UseGameItem": {
                Player pl = player(server.member(p));
                int i = ITEM_IDS.indexOf(GameServer.required(p, "itemId"));
                // Only MP and KK (indexes 3 and 4) can be used; upgrade items and unknown ids
                // (indexOf gives -1) both fall under i < 3.
                if (i < 3 || pl.items[i] <= 0) throw new GameServer.GameError(GameServer.ERR_REQUEST, "No such item to use");
                pl.items[i]--;
                return new JSONObject().put("items", items(pl));
            }
            case "GetGameRankList":
                // type defaults to 2 (high score) and page to 1.
                return rankList(server.member(p), GameServer.intParam(p, "type", 2), GameServer.intParam(p, "page", 1));
            case "StartRoad": {
                GameServer.Member m = server.member(p);
                Player pl = player(m);
                // The road can start only once it is open (hearts reached openHearts) and only
                // from stage 0, so it cannot be restarted after it is completed (-1).
                if (roadProc(m).isEmpty() || pl.stage != 0) throw new GameServer.GameError(GameServer.ERR_REQUEST, "The road can't be started");
                pl.stage = 1;
                // roadProc runs after stage is set to 1, so it reports stage 1's live counter
                // instead of 0.
                return roadData().put("roadProc", roadProc(m));
            }
            case "GetRoadData":
                return roadData().put("roadProc", roadProc(server.member(p)));
            case "ReceiveRoadReward":
                return roadReward(server.member(p), GameServer.intParam(p, "stage", 0));
            default:
                return null;
        }
    }

    /** the member's road and game fields of the login data */
    @Override
    public void loginData(GameServer.Member m, java.util.Set<String> types, JSONObject d) throws JSONException {
        d.put("roadProc", roadProc(m)).put("level", player(m).level).put("allowHungry", puzzle.getString("allowHungry"));
    }

    private Player player(GameServer.Member m) {
        // Counters reset lazily, on the first access each day; level, highScore, items and stage
        // carry over.
        Player pl = players.computeIfAbsent(m.uid, k -> new Player());
        if (!pl.day.equals(GameServer.today())) {
            pl.day = GameServer.today();
            pl.today = pl.clear = pl.bought = 0;
        }
        return pl;
    }

    private int totalToday(Player pl) throws JSONException {
        return puzzle.getInt("tickets") + pl.bought;
    }

    private static String items(Player pl) {
        StringBuilder s = new StringBuilder();
        // Joins the counts in ITEM_IDS order, e.g. "2,1,0,3,0".
        for (int count : pl.items) s.append(s.length() > 0 ? "," : "").append(count);
        return s.toString();
    }

    private JSONObject user(GameServer.Member m, Player pl) throws JSONException {
        // rank is by high score; a member with no high score is left out of the ranking and gets
        // 0.
        return new JSONObject().put("rank", rank(m, 2)).put("score", pl.highScore).put("level", pl.level).put("heart", m.heart)
            .put("items", items(pl)).put("today", pl.today).put("clear", pl.clear).put("totalToday", totalToday(pl))
            .put("totalClear", puzzle.getInt("clears"));
    }

    private JSONObject gameData(GameServer.Member m) throws JSONException {
        return new JSONObject().put("updateDate", puzzle.getInt("updateDate")).put("lastRankDate", GameServer.startOfDay())
            .put("defaultTotal", puzzle.getInt("tickets")).put("user", user(m, player(m)))
            .put("items", puzzle.getJSONArray("items")).put("missions", puzzle.getJSONArray("missions"))
            .put("config", puzzle.getJSONObject("config")).put("procHeartReward", server.rooms.heartRewardDue(m) ? "Y" : "N");
    }

    /** CompleteMission: a stage cleared (its goal score reached); hearts for the clear, the target and a new high score */
    private JSONObject complete(GameServer.Member m, Map<String, String> p) throws JSONException, GameServer.GameError {
        Player pl = player(m);
        int no = GameServer.intParam(p, "missionNo", 0), score = GameServer.intParam(p, "score", 0);
        JSONArray missions = puzzle.getJSONArray("missions");
        // Stages 1 up to level + 1 are open, capped at the mission count; with level 2, stages 1
        // to 3 are accepted, and cleared stages can be replayed.
        if (no < 1 || no > Math.min(pl.level + 1, missions.length()))
            throw new GameServer.GameError(GameServer.ERR_REQUEST, "Stage " + no + " is not open");
        JSONObject mission = missions.getJSONObject(no - 1);
        if (score < mission.getInt("score")) throw new GameServer.GameError(GameServer.ERR_REQUEST, "The goal score was not reached");
        JSONArray hearts = puzzle.getJSONArray("hearts");
        int basic = hearts.getInt(0);
        // Target hearts are given only when the reported target meets the mission's target.
        int target = GameServer.intParam(p, "target", 0) >= mission.getInt("target") ? hearts.getInt(1) : 0;
        // Best hearts need a strictly higher score; equalling the high score gives none and leaves
        // scoreDate alone.
        int best = score > pl.highScore ? hearts.getInt(2) : 0;
        if (best > 0) {
            pl.highScore = score;
            pl.scoreDate = GameServer.now();
        }
        // Replaying a lower stage never lowers the level.
        pl.level = Math.max(pl.level, no);
        pl.clear++;
        m.heart += basic + target + best;
        // The hearts reply is "basic/target/best", e.g. "1/0/2" for a clear that also set a new
        // high score.
        return new JSONObject().put("heart", basic + "/" + target + "/" + best).put("user", user(m, pl));
    }

    private JSONObject buy(GameServer.Member m, String itemId) throws JSONException, GameServer.GameError {
        Player pl = player(m);
        JSONObject info = null;
        JSONArray infos = puzzle.getJSONArray("items");
        // Looks for the item by id; an unknown id leaves info null.
        for (int i = 0; i < infos.length(); i++) if (infos.getJSONObject(i).getString("id").equals(itemId)) info = infos.getJSONObject(i);
        if (info == null) throw new GameServer.GameError(GameServer.ERR_REQUEST, "Unknown item " + itemId);
        String[] costs = info.getString("cost").split("/");
        int i = ITEM_IDS.indexOf(itemId);
        // the upgrades (Timer, Cross, Combo) go up a level; the others are bought one at a time
        int level = i >= 0 && i < 3 ? pl.items[i] : 0;
        // cost holds one price per level, as "10/20/30": a Timer at level 2 costs 30, and one at
        // level 3 is refused. Items that are not upgrades always pay the first price.
        if (level >= costs.length) throw new GameServer.GameError(GameServer.ERR_REQUEST, "The item is at its top level");
        int cost = Integer.parseInt(costs[level]);
        if (m.cookie < cost) throw new GameServer.GameError(GameServer.ERR_REQUEST, "Not enough cookies");
        m.cookie -= cost;
        // Items in ITEM_IDS gain one, MP and KK included; any other item adds the first field of
        // its effect to today's bought tickets.
        if (i >= 0) pl.items[i]++;
        else pl.bought += Integer.parseInt(info.getString("effect").split("/")[0]);
        return new JSONObject().put("items", items(pl)).put("cookie", m.cookie).put("totalToday", totalToday(pl));
    }

    /** type 1 friends (here the member alone), 2 high score, 3 level; 20 rows a page */
    private JSONObject rankList(GameServer.Member me, int type, int page) throws JSONException {
        List<GameServer.Member> ranked = ranked(me, type);
        JSONArray rows = new JSONArray();
        // Page n covers ranks (n-1)*20 to n*20-1, cut at the list's end.
        for (int i = (page - 1) * 20; i < Math.min(page * 20, ranked.size()); i++) {
            GameServer.Member m = ranked.get(i);
            Player pl = player(m);
            rows.put(new JSONObject().put("memberUid", m.uid).put("nickname", m.nickname).put("profileImage", "").put("masterGrade", 0)
                .put("score", pl.highScore).put("level", pl.level).put("regDate", pl.scoreDate));
        }
        return new JSONObject().put("ranking", rows).put("myRank", rank(me, type)).put("hasMore", ranked.size() > page * 20 ? "Y" : "N");
    }

    private List<GameServer.Member> ranked(GameServer.Member me, int type) {
        List<GameServer.Member> list = new ArrayList<>();
        // Type 1 ranks the member alone; members without a high score are never ranked.
        for (GameServer.Member m : type == 1 ? List.of(me) : server.members.values())
            if (player(m).highScore > 0) list.add(m);
        // Sorts in descending order, by level for type 3 and by high score otherwise; List.sort is
        // stable, so ties keep the map's iteration order.
        list.sort((a, b) -> type == 3 ? player(b).level - player(a).level : player(b).highScore - player(a).highScore);
        return list;
    }

    private int rank(GameServer.Member me, int type) {
        // indexOf gives -1 for an unranked member, so the rank is 0.
        return ranked(me, type).indexOf(me) + 1;
    }

    // ---- master road ----

    private JSONObject mission(int stage) throws JSONException {
        // Stages are numbered from 1.
        return road.getJSONArray("missions").getJSONObject(stage - 1);
    }

    private JSONObject roadData() throws JSONException {
        JSONArray missions = new JSONArray();
        JSONArray all = road.getJSONArray("missions");
        for (int i = 0; i < all.length(); i++) {
            JSONObject mission = all.getJSONObject(i);
            missions.put(new JSONObject().put("stage", mission.getInt("stage")).put("reward", mission.getString("reward"))
                .put("rewardDesc", mission.getString("rewardDesc")));
        }
        return new JSONObject().put("roadVersion", road.getInt("version")).put("missions", missions);
    }

    /** what a stage counts: the member's hearts (H) or cookies (C), watched videos (W, none here) */
    private static long counter(GameServer.Member m, JSONObject mission) throws JSONException {
        // Any other type, such as W, counts 0.
        switch (mission.getString("type")) {
            case "H": return m.heart;
            case "C": return m.cookie;
            default: return 0;
        }
    }

    /**
     * stage/type/goal/state/goalTargets/version; "" until the member has the hearts that open the
     * road. An adopt stage (A) has a 1 in state for each target pet the member has.
     */
    String roadProc(GameServer.Member m) throws JSONException {
        Player pl = player(m);
        // Once started, the road stays visible even if hearts later fall below openHearts.
        if (pl.stage == 0 && m.heart < road.getInt("openHearts")) return "";
        int version = road.getInt("version");
        if (pl.stage == -1) return "-1/ /0/0//" + version;
        // A road that is open but not started shows stage 1's mission, with state 0 from the else
        // branch.
        JSONObject mission = mission(Math.max(pl.stage, 1));
        String type = mission.getString("type"), goal = mission.getString("goal"), targets = "", state;
        // For adopt stages the goal becomes a string of 1s and state a flag per target; with goal
        // "p1,p2" and only p2 owned, goal is "11", state "01" and targets "p1,p2".
        if (type.equals("A")) {
            targets = goal;
            StringBuilder owned = new StringBuilder(), all = new StringBuilder();
            for (String petId : targets.split(",")) {
                boolean has = false;
                for (GameServer.Pet pet : m.pets) has |= pet.petId.equals(petId);
                owned.append(has ? '1' : '0');
                all.append('1');
            }
            goal = all.toString();
            state = owned.toString();
        } else {
            state = String.valueOf(pl.stage == 0 ? 0 : counter(m, mission));
        }
        // For example "2/H/500/320//3": stage 2 needs 500 hearts and the member has 320.
        return pl.stage + "/" + type + "/" + goal + "/" + state + "/" + targets + "/" + version;
    }

    /** ReceiveRoadReward(stage): the current stage's reward pet, once its goal is reached; the road moves on */
    private JSONObject roadReward(GameServer.Member m, int stage) throws JSONException, GameServer.GameError {
        Player pl = player(m);
        // The -1 limit keeps trailing empty fields, so the empty targets field is still counted.
        String[] proc = roadProc(m).split("/", -1);
        // Only the current started stage can pay out, so a reward cannot be claimed twice or
        // claimed ahead.
        if (pl.stage < 1 || stage != pl.stage) throw new GameServer.GameError(GameServer.ERR_REQUEST, "No reward for stage " + stage);
        // Adopt stages compare the flag strings; the others compare the counter with the goal as
        // numbers.
        boolean reached = proc[1].equals("A") ? proc[3].equals(proc[2]) : Long.parseLong(proc[3]) >= Long.parseLong(proc[2]);
        if (!reached) throw new GameServer.GameError(GameServer.ERR_REQUEST, "Stage " + stage + " is not done yet");
        JSONObject mission = mission(stage);
        // Reward pets go into the member's first room.
        int roomNo = m.rooms.get(0).roomNo;
        for (String petId : mission.getString("reward").split(",")) {
            GameServer.Pet pet = new GameServer.Pet(server.newUid(), petId, "", roomNo, GameServer.now());
            pet.status = 3;    // to be named
            m.pets.add(pet);
        }
        m.txnoPets++;
        // After the last mission the road is marked completed (-1).
        pl.stage = stage < road.getJSONArray("missions").length() ? stage + 1 : -1;
        // Replies with the member's login data limited to the "pets" type.
        return server.loginData(m, "pets");
    }
}

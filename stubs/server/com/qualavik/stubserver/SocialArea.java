/*
 * Stand-in for the game server's social calls, for running and testing here (not the real server):
 * the pet cafe (articles with their photos and links or chat episodes, comments, likes, tag bookmarks, blocked
 * users), friends (requests, friendships, room likes), profiles, guestbooks, the hall of fame and
 * hello visits. What requests send is kept in memory and every answer is computed from it.
 * Uploaded photos are served with the resource files, under /res/upload/{img,thumb}/.
 * Settings (page sizes, the hearts a room like gives): stubs/server/data/social.json.
 */
package com.qualavik.stubserver;

import com.qualavik.stubserver.GameServer.GameError;
import com.qualavik.stubserver.GameServer.Member;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SocialArea implements GameServer.Area {
    private static final Pattern TAG = Pattern.compile("#([^\\s#]+)");
    private final GameServer server;
    private final JSONObject settings;
    /** newest last */
    private final List<Article> articles = new ArrayList<>();
    /** guestbook lines by the member whose book it is */
    private final Map<String, List<JSONObject>> guestbooks = new HashMap<>();
    /** friend requests: the asked member -> (asking member -> message) */
    private final Map<String, Map<String, String>> requests = new HashMap<>();
    /** bookmarked tags by member */
    private final Map<String, Set<String>> bookmarks = new HashMap<>();
    /** the day (seconds) of each member's last like of each friend's room: liker -> friend -> day */
    private final Map<String, Map<String, Long>> roomLikes = new HashMap<>();
    /** hellos received, by member */
    private final Map<String, List<JSONObject>> visits = new HashMap<>();
    /** master grades by member */
    private final Map<String, Master> masters = new HashMap<>();
    private int nextUid = 1;

    SocialArea(GameServer server) throws java.io.IOException, JSONException {
        this.server = server;
        settings = GameData.load("social.json");
    }

    static final class Article {
        final int uid;
        final String regUid, publicType;
        final long regDate;
        String text;
        /** a chat episode's chats (JSON), or null */
        String chatData;
        final List<JSONObject> media = new ArrayList<>();
        final Set<String> likes = new LinkedHashSet<>();
        final List<JSONObject> comments = new ArrayList<>();

        Article(int uid, String regUid, String publicType, long regDate) {
            this.uid = uid;
            this.regUid = regUid;
            this.publicType = publicType;
            this.regDate = regDate;
        }
    }

    /** a member's master grade as last seen, the highest reached, and since when the present one holds */
    static final class Master {
        int grade, max;
        long since;
    }

    @Override
    public void loginData(Member m, Set<String> types, JSONObject d) throws JSONException {
        Master s = master(m);
        d.put("masterGrade", s.grade).put("masterMaxGrade", s.max);
    }

    @Override
    public JSONObject call(String call, Map<String, String> p, String base) throws JSONException, GameError {
        switch (call) {
            case "GetArticleList": return articleList(server.member(p), p, false);
            case "GetPhotoList": return articleList(server.member(p), p, true);
            case "WriteArticle": return writeArticle(server.member(p), p);
            case "DeleteArticle": {
                Member m = server.member(p);
                Article a = article(p);
                if (!a.regUid.equals(m.uid)) throw new GameError(GameServer.ERR_REQUEST, "Not your article");
                articles.remove(a);
                return new JSONObject();
            }
            case "SetArticleLike": {
                Member m = server.member(p);
                Article a = article(p);
                if ("Y".equals(p.get("like"))) a.likes.add(m.uid); else a.likes.remove(m.uid);
                return new JSONObject().put("likeCnt", a.likes.size());
            }
            case "GetArticleCommentList": {
                Member m = server.member(p);
                Article a = article(p);
                return page(a.comments, p, settings.getInt("commentPage"), "comments").put("blockList", String.join(",", m.blocks));
            }
            case "WriteArticleComment": {
                Member m = server.member(p);
                Article a = article(p);
                JSONObject c = line(m, GameServer.required(p, "comment").trim());
                a.comments.add(c);
                return c;
            }
            case "DeleteArticleComment": {
                Member m = server.member(p);
                removeLine(article(p).comments, m, p);
                return new JSONObject();
            }
            case "SetBookmark": {
                Member m = server.member(p);
                String tag = "#" + GameServer.required(p, "tag");
                Set<String> mine = bookmarks.computeIfAbsent(m.uid, k -> new LinkedHashSet<>());
                if ("Y".equals(p.get("isBookmark"))) mine.add(tag); else mine.remove(tag);
                return new JSONObject().put("myHashtags", String.join(" ", mine));
            }
            case "SetBlockUser": {
                Member m = server.member(p);
                Member target = other(p, "targetUid");
                if (target == m) throw new GameError(GameServer.ERR_REQUEST, "You can't block yourself");
                m.blocks.add(target.uid);
                return new JSONObject().put("blocks", new JSONObject().put("txno", m.blocks.size() + 1).put("blockList", String.join(",", m.blocks)));
            }
            case "GetFriendList": return friendList(server.member(p), p);
            case "RequestFriend": {
                Member m = server.member(p);
                for (String uid : GameServer.required(p, "friendUid").split(",")) {
                    Member to = server.members.get(uid);
                    if (to == null || to == m || m.friends.contains(uid)) throw new GameError(GameServer.ERR_REQUEST, "Can't ask " + uid);
                    requests.computeIfAbsent(uid, k -> new LinkedHashMap<>()).put(m.uid, p.getOrDefault("friendMessage", ""));
                }
                return new JSONObject();
            }
            case "ResponseFriend": {
                Member m = server.member(p);
                Member from = other(p, "friendUid");
                Map<String, String> asked = requests.getOrDefault(m.uid, Collections.emptyMap());
                if (asked.remove(from.uid) == null) throw new GameError(GameServer.ERR_REQUEST, "No request from " + from.uid);
                if ("Y".equals(p.get("accept"))) {
                    m.friends.add(from.uid);
                    from.friends.add(m.uid);
                }
                return new JSONObject().put("friendCnt", m.friends.size());
            }
            case "DeleteFriend": {
                Member m = server.member(p);
                Member friend = other(p, "friendUid");
                if (!m.friends.remove(friend.uid)) throw new GameError(GameServer.ERR_REQUEST, "Not a friend");
                friend.friends.remove(m.uid);
                return new JSONObject().put("friendCnt", m.friends.size());
            }
            case "GetUserInfo": {
                Member m = server.member(p);
                Member target = other(p, "targetUid");
                JSONObject d = server.loginData(target, "pets,rooms");
                // the room list and the pets as lists (the friend row's "rooms" is a plain list of numbers)
                JSONArray pets = d.getJSONObject("pets").getJSONArray("data"), rooms = d.getJSONObject("rooms").getJSONArray("data");
                friendInfo(target, d).put("pets", pets).put("rooms", rooms);
                Long liked = roomLikes.getOrDefault(m.uid, Collections.emptyMap()).get(target.uid);
                // a friend's default room waits for a like once a day
                return d.put("isFriend", m.friends.contains(target.uid) ? "Y" : "N")
                    .put("roomNotice", 1).put("roomNoticeDate", GameServer.startOfDay()).put("likeDate", liked == null ? 0 : liked);
            }
            case "SetLike": {
                Member m = server.member(p);
                Member friend = other(p, "friendUid");
                if (!m.friends.contains(friend.uid)) throw new GameError(GameServer.ERR_REQUEST, "Not a friend");
                Map<String, Long> mine = roomLikes.computeIfAbsent(m.uid, k -> new HashMap<>());
                if (Long.valueOf(GameServer.startOfDay()).equals(mine.get(friend.uid)))
                    throw new GameError(GameServer.ERR_REQUEST, "Already liked today");
                mine.put(friend.uid, GameServer.startOfDay());
                int heart = settings.getInt("likeHeart");
                m.heart += heart;
                friend.heart += heart;
                return new JSONObject().put("myHeart", m.heart).put("friendHeart", friend.heart);
            }
            case "SetProfile": {
                Member m = server.member(p);
                if (!p.getOrDefault("nickname", "").isEmpty()) m.nickname = p.get("nickname");
                if (p.containsKey("image")) m.profileImage = upload(p, "image", "thumb");
                return server.loginData(m, "");
            }
            case "GetCommentList": {
                Member m = server.member(p);
                List<JSONObject> book = guestbooks.getOrDefault(other(p, "targetUid").uid, Collections.emptyList());
                return page(book, p, settings.getInt("commentPage"), "commentList").put("blockList", String.join(",", m.blocks));
            }
            case "SetComment": {
                Member m = server.member(p);
                JSONObject c = line(m, GameServer.required(p, "comment").trim()).put("targetUid", other(p, "targetUid").uid);
                guestbooks.computeIfAbsent(c.getString("targetUid"), k -> new ArrayList<>()).add(c);
                return c;
            }
            case "DeleteComment": {
                Member m = server.member(p);
                // the writer, or the owner of the guestbook
                for (List<JSONObject> book : guestbooks.values())
                    for (JSONObject c : book)
                        if (c.getString("commentUid").equals(p.get("commentUid"))
                            && (c.getString("regUid").equals(m.uid) || c.getString("targetUid").equals(m.uid))) {
                            book.remove(c);
                            return new JSONObject();
                        }
                throw new GameError(GameServer.ERR_REQUEST, "No such comment of yours");
            }
            case "GetHonorList": return honorList(server.member(p), p);
            case "VisitFriend": {
                Member m = server.member(p);
                Member friend = other(p, "friendUid");
                if (!m.friends.contains(friend.uid)) throw new GameError(GameServer.ERR_REQUEST, "Not a friend");
                GameServer.Pet pet = m.pet(GameServer.required(p, "petUid"));
                // what the friend's phone is told (a push of type FC)
                JSONObject visit = new JSONObject().put("type", "FC").put("memberUid", friend.uid).put("petUid", pet.uid).put("petId", pet.petId)
                    .put("petName", pet.name).put("friendUid", m.uid).put("friendName", m.nickname).put("imageUrl", m.profileImage)
                    .put("actionId", p.getOrDefault("actionId", "1")).put("petMessage", p.getOrDefault("petMessage", ""))
                    .put("regDate", GameServer.now());
                visits.computeIfAbsent(friend.uid, k -> new ArrayList<>()).add(visit);
                return new JSONObject().put("visit", visit);
            }
            case "GetLastArticleUid":
                server.member(p);
                return new JSONObject().put("lastArticleUid", articles.isEmpty() ? 0 : articles.get(articles.size() - 1).uid);
            default:
                return null;
        }
    }

    /** GetArticleList / GetPhotoList (the articles with photos): the newest first, one page before prevUid, of what the member may see */
    private JSONObject articleList(Member m, Map<String, String> p, boolean photos) throws JSONException, GameError {
        String target = p.getOrDefault("target", ""), tag = p.get("tag"), articleUid = p.get("articleUid");
        int before = before(p);
        List<JSONObject> rows = new ArrayList<>();
        boolean more = false;
        int size = settings.getInt("articlePage");
        for (int i = articles.size() - 1; i >= 0; i--) {
            Article a = articles.get(i);
            if (a.uid >= before || m.blocks.contains(a.regUid)) continue;
            if ("F".equals(a.publicType) && !a.regUid.equals(m.uid) && !m.friends.contains(a.regUid)) continue;
            if (articleUid != null && !articleUid.equals(String.valueOf(a.uid))) continue;
            if (tag != null && !tags(a.text).contains("#" + tag)) continue;
            if (!matches(m, a, target) || photos && photos(a).isEmpty()) continue;
            if (rows.size() == size) {
                more = true;
                break;
            }
            rows.add(articleJson(m, a));
        }
        Set<String> hot = new LinkedHashSet<>();
        for (int i = articles.size() - 1; i >= 0; i--) hot.addAll(tags(articles.get(i).text));
        JSONObject d = new JSONObject().put("articleList", new JSONArray(rows)).put("hasMore", more ? "Y" : "N")
            .put("hashtags", String.join(" ", hot)).put("myHashtags", String.join(" ", bookmarks.getOrDefault(m.uid, Collections.emptySet())));
        if (!rows.isEmpty()) d.put("prevUid", rows.get(rows.size() - 1).getString("articleUid"));
        return d;
    }

    private boolean matches(Member m, Article a, String target) {
        switch (target) {
            case "": case "NEW": return true;
            case "NOTICE": return false;   // no notices are written here
            case "HOT": case "ISSUE": return !a.likes.isEmpty();
            case "LIKE": return a.likes.contains(m.uid);
            case "FRIEND": return m.friends.contains(a.regUid);
            default: return target.equals(a.regUid);
        }
    }

    private static List<JSONObject> photos(Article a) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject media : a.media) if ("P".equals(media.optString("mediaType"))) list.add(media);
        return list;
    }

    private static Set<String> tags(String text) {
        Set<String> tags = new LinkedHashSet<>();
        Matcher t = TAG.matcher(text);
        while (t.find()) tags.add("#" + t.group(1));
        return tags;
    }

    private JSONObject articleJson(Member me, Article a) throws JSONException {
        Member writer = server.members.get(a.regUid);
        JSONObject d = friendInfo(writer, new JSONObject()).put("articleUid", String.valueOf(a.uid)).put("regUid", a.regUid)
            .put("text", a.text).put("commentCnt", a.comments.size()).put("likeCnt", a.likes.size())
            .put("petCount", writer.pets.size()).put("regDate", a.regDate).put("liked", a.likes.contains(me.uid) ? "Y" : "N")
            .put("publicType", a.publicType).put("media", new JSONArray(a.media)).put("chatData", a.chatData);
        return d;
    }

    /** a member as a friend row: the fields HelloPetFriend reads */
    private JSONObject friendInfo(Member f, JSONObject d) throws JSONException {
        List<String> ids = new ArrayList<>(), names = new ArrayList<>(), rooms = new ArrayList<>();
        for (GameServer.Pet pet : f.pets) {
            ids.add(pet.petId);
            names.add(pet.name);
        }
        for (GameServer.Room room : f.rooms) rooms.add(String.valueOf(room.roomNo));
        return d.put("memberUid", f.uid).put("nickname", f.nickname).put("profileImage", f.profileImage)
            .put("petIds", String.join(",", ids)).put("petNames", String.join(",", names)).put("heart", f.heart)
            .put("rooms", String.join(",", rooms)).put("defaultRoom", 1).put("masterGrade", master(f).grade);
    }

    /**
     * A member's master grade, from the pet book: each kind of named pet gives a star a pet (5 at
     * most), and the grade is how many of the thresholds settings.masterStars the stars reach (the
     * real server's rule isn't known).
     */
    private Master master(Member m) throws JSONException {
        Map<String, Integer> kinds = new HashMap<>();
        for (GameServer.Pet pet : m.pets) if (pet.status == 1) kinds.merge(pet.petId, 1, Integer::sum);
        int stars = 0, grade = 0;
        for (int n : kinds.values()) stars += Math.min(n, 5);
        JSONArray thresholds = settings.getJSONArray("masterStars");
        while (grade < thresholds.length() && stars >= thresholds.getInt(grade)) grade++;
        Master s = masters.computeIfAbsent(m.uid, k -> new Master());
        if (s.since == 0 || s.grade != grade) s.since = GameServer.now();
        s.grade = grade;
        s.max = Math.max(s.max, grade);
        return s;
    }

    /**
     * WriteArticle(text, publicType, image[n] + thumb[n] + caption[n], linkUrl[n], a chat episode's chatData; articleUid and
     * deletedUids when editing): an article needs text or media.
     */
    private JSONObject writeArticle(Member m, Map<String, String> p) throws JSONException, GameError {
        String text = p.getOrDefault("text", "").trim();
        Article a;
        if (p.containsKey("articleUid")) {
            a = article(p);
            if (!a.regUid.equals(m.uid)) throw new GameError(GameServer.ERR_REQUEST, "Not your article");
            List<String> deleted = List.of(p.getOrDefault("deletedUids", "").split(","));
            a.media.removeIf(media -> deleted.contains(media.optString("mediaUid")));
        } else {
            a = new Article(nextUid++, m.uid, "F".equals(p.get("publicType")) ? "F" : "A", GameServer.now());
        }
        for (int i = 0; p.containsKey("image[" + i + "]"); i++)
            a.media.add(media("P", upload(p, "image[" + i + "]", "thumb[" + i + "]"), p.getOrDefault("caption[" + i + "]", "")));
        for (int i = 0; p.containsKey("linkUrl[" + i + "]"); i++) a.media.add(media("W", p.get("linkUrl[" + i + "]"), ""));
        if (text.isEmpty() && a.media.isEmpty()) throw new GameError(GameServer.ERR_REQUEST, "An article needs text or media");
        a.text = text;
        a.chatData = p.getOrDefault("chatData", a.chatData);
        if (!articles.contains(a)) articles.add(a);
        return articleJson(m, a);
    }

    private JSONObject media(String type, String url, String caption) throws JSONException {
        return new JSONObject().put("mediaUid", String.valueOf(nextUid++)).put("mediaType", type).put("mediaUrl", url).put("mediaCaption", caption);
    }

    /** keeps an uploaded image (and its thumbnail part) and returns its path; the large form (_l) is the image itself */
    private String upload(Map<String, String> p, String image, String thumb) throws GameError {
        byte[] bytes = GameServer.required(p, image).getBytes(StandardCharsets.ISO_8859_1);
        String name = "upload/img/" + (nextUid++) + ".jpg";
        server.gameData.files.put(name, bytes);
        server.gameData.files.put(name.replace(".jpg", "_l.jpg"), bytes);
        String small = p.get(thumb);
        server.gameData.files.put(name.replace("upload/img/", "upload/thumb/"), small == null ? bytes : small.getBytes(StandardCharsets.ISO_8859_1));
        return "res/" + name;
    }

    /** the uid that a page ends before: prevUid, the last of the page before ("" or none: the first page) */
    private static int before(Map<String, String> p) throws GameError {
        return p.getOrDefault("prevUid", "").isEmpty() ? Integer.MAX_VALUE : GameServer.intParam(p, "prevUid", 0);
    }

    private Article article(Map<String, String> p) throws GameError {
        String uid = GameServer.required(p, "articleUid");
        for (Article a : articles) if (String.valueOf(a.uid).equals(uid)) return a;
        throw new GameError(GameServer.ERR_REQUEST, "No article " + uid);
    }

    private Member other(Map<String, String> p, String name) throws GameError {
        Member m = server.members.get(GameServer.required(p, name));
        if (m == null) throw new GameError(GameServer.ERR_REQUEST, "Unknown member " + p.get(name));
        return m;
    }

    /** a comment or guestbook line; an empty one is refused */
    private JSONObject line(Member m, String text) throws JSONException, GameError {
        if (text.isEmpty()) throw new GameError(GameServer.ERR_REQUEST, "Missing comment");
        return new JSONObject().put("commentUid", String.valueOf(nextUid++)).put("regUid", m.uid).put("nickname", m.nickname)
            .put("profileImage", m.profileImage).put("comment", text).put("regDate", GameServer.now());
    }

    private static void removeLine(List<JSONObject> lines, Member m, Map<String, String> p) throws JSONException, GameError {
        for (JSONObject c : lines)
            if (c.getString("commentUid").equals(p.get("commentUid")) && c.getString("regUid").equals(m.uid)) {
                lines.remove(c);
                return;
            }
        throw new GameError(GameServer.ERR_REQUEST, "No such comment of yours");
    }

    /** one page of lines, newest first, older than prevUid */
    private static JSONObject page(List<JSONObject> lines, Map<String, String> p, int size, String key) throws JSONException, GameError {
        int before = before(p);
        JSONArray rows = new JSONArray();
        boolean more = false;
        for (int i = lines.size() - 1; i >= 0; i--) {
            JSONObject c = lines.get(i);
            if (Integer.parseInt(c.getString("commentUid")) >= before) continue;
            if (rows.length() == size) {
                more = true;
                break;
            }
            rows.put(c);
        }
        JSONObject d = new JSONObject().put(key, rows).put("hasMore", more ? "Y" : "N");
        if (rows.length() > 0) d.put("prevUid", rows.getJSONObject(rows.length() - 1).getString("commentUid"));
        return d;
    }

    private JSONObject friendList(Member m, Map<String, String> p) throws JSONException, GameError {
        int page = GameServer.intParam(p, "page", 1), size = settings.getInt("friendPage");
        List<String> uids = new ArrayList<>(m.friends);
        JSONArray friends = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(uids.size(), page * size); i++)
            friends.put(friendInfo(server.members.get(uids.get(i)), new JSONObject()));
        JSONArray waits = new JSONArray();
        for (Map.Entry<String, String> e : requests.getOrDefault(m.uid, Collections.emptyMap()).entrySet()) {
            Member from = server.members.get(e.getKey());
            GameServer.Pet pet = from.pets.get(0);
            waits.put(new JSONObject().put("memberUid", from.uid).put("nickname", from.nickname).put("profileImage", from.profileImage)
                .put("petId", pet.petId).put("petName", pet.name).put("message", e.getValue()));
        }
        return new JSONObject().put("friends", friends).put("waits", waits).put("bfWaits", new JSONArray())
            .put("hasMore", uids.size() > page * size ? "Y" : "N");
    }

    /** GetHonorList(grade): the members of that master grade, the first to reach it first, with the member's rank among them, and the count of each grade */
    private JSONObject honorList(Member m, Map<String, String> p) throws JSONException, GameError {
        int grade = GameServer.intParam(p, "grade", 1);
        int[] counts = new int[5];
        List<Member> honored = new ArrayList<>();
        for (Member each : server.members.values()) {
            int g = master(each).grade;
            if (g >= 1) counts[g - 1]++;
            if (g == grade) honored.add(each);
        }
        honored.sort((a, b) -> Long.compare(masters.get(a.uid).since, masters.get(b.uid).since));
        JSONArray honors = new JSONArray();
        for (Member each : honored)
            honors.put(friendInfo(each, new JSONObject()).put("petCount", each.pets.size()).put("regDate", masters.get(each.uid).since));
        return new JSONObject().put("totalCnt", counts[0] + "/" + counts[1] + "/" + counts[2] + "/" + counts[3] + "/" + counts[4])
            .put("myRank", honored.indexOf(m) + 1).put("honors", honors).put("hasMore", "N");
    }
}

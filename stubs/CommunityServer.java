// A stand-in for the game's community server (游戏圈圈), not a rebuild of it: a small in-memory
// server that answers the requests GameData sends, so the online screens can run on this machine.
// Start: java stubs/CommunityServer.java PORT   (listens on 127.0.0.1:PORT, JDK only)
//
// Requests are HTTP GET with UTF-8 query parameters. Every reply is UTF-8 text, one field per line:
//   line 1: code ("0" ok, "3001" shown on the form, anything else a message to show)
//   line 2: message
//   line 3: for lists "totalPages<TAB>currentPage", otherwise the id the request produced (or empty)
//   lines 4..: one record per line, fields TAB-separated
//     user/friend/request: friendId, uid, nickname, score, unit   message: sender nickname, text
// Users, friends, friend requests and messages are kept in memory and seeded at start.
// Challenges (lists, results, start, cancel, stats) are not served yet.
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class CommunityServer {
    record User(String uid, String nick, String phone, int score) {}

    static final Map<String, User> users = new LinkedHashMap<>();
    static final List<String[]> friends = new ArrayList<>();  // {id, uidA, uidB}
    static final List<String[]> requests = new ArrayList<>(); // {id, fromUid, toUid}
    static final List<String[]> messages = new ArrayList<>(); // {fromUid, toUid, text}
    static int nextId = 1;

    public static void main(String[] args) throws Exception {
        String[] names = {"玩家", "刘备", "关羽", "张飞", "赵云", "诸葛亮", "曹操", "孙权", "周瑜",
            "吕布", "貂蝉", "黄忠", "马超", "典韦", "许褚", "甘宁", "小乔"};
        for (int i = 0; i < names.length; i++) {
            String uid = String.valueOf(1000 + i);
            users.put(uid, new User(uid, names[i], "1380000" + uid, 100 + i * 37 % 500));
        }
        for (int i = 1001; i <= 1012; i++) friends.add(new String[] {id(), "1000", "" + i});
        for (int i = 1013; i <= 1015; i++) requests.add(new String[] {id(), "" + i, "1000"});
        messages.add(new String[] {"1001", "1000", "贤弟近来可好?"});
        messages.add(new String[] {"1000", "1001", "一切安好,兄长放心。"});

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            Map<String, String> q = new HashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) for (String p : query.split("&")) {
                int eq = p.indexOf('=');
                if (eq > 0) q.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
            }
            String reply;
            synchronized (CommunityServer.class) {
                reply = answer(ex.getRequestURI().getPath(), q);
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
        System.out.println("CommunityServer on http://127.0.0.1:" + args[0]);
    }

    static String id() { return String.valueOf(nextId++); }

    static String answer(String path, Map<String, String> q) {
        String uid = q.getOrDefault("uid", "");
        User me = users.get(uid);
        if (me == null) return reply("1", "用户不存在", "");
        String other = q.getOrDefault("fuid", "");
        switch (path) {
            case "/login":
                return reply("0", "欢迎, " + me.nick, me.uid, record(me.uid, me));
            case "/friends": {
                List<String> rows = new ArrayList<>();
                for (String[] f : friends) {
                    String peer = f[1].equals(uid) ? f[2] : f[2].equals(uid) ? f[1] : null;
                    if (peer != null) rows.add(record(f[0], users.get(peer)));
                }
                return page(rows, q);
            }
            case "/friends/requests": {
                List<String> rows = new ArrayList<>();
                for (String[] r : requests) if (r[2].equals(uid)) rows.add(record(r[0], users.get(r[1])));
                return page(rows, q);
            }
            case "/friends/accept":
            case "/friends/ignore":
                for (String[] r : requests) {
                    if (r[0].equals(q.get("id")) && r[2].equals(uid)) {
                        requests.remove(r);
                        if (path.endsWith("ignore")) return reply("0", "已忽略", "");
                        if (friendship(uid, r[1]) == null) friends.add(new String[] {id(), r[1], uid});
                        return reply("0", "已添加好友", "");
                    }
                }
                return reply("1", "请求不存在", "");
            case "/friends/delete": {
                String[] f = friendship(uid, other);
                if (f == null) return reply("1", "对方不是你的好友", "");
                friends.remove(f);
                return reply("0", "已删除", "");
            }
            case "/users/search": {
                String phone = q.getOrDefault("phone", ""), nick = q.getOrDefault("nick", "");
                for (User u : users.values()) {
                    if ((phone.length() > 0 || nick.length() > 0) && (phone.length() == 0 || u.phone.equals(phone))
                            && (nick.length() == 0 || u.nick.equals(nick)))
                        return reply("0", u.nick, u.uid, record(u.uid, u));
                }
                return reply("3001", "没有找到该用户", "");
            }
            case "/friends/add": {
                if (!users.containsKey(other)) return reply("1", "用户不存在", "");
                if (other.equals(uid)) return reply("1", "不能添加自己为好友", "");
                if (friendship(uid, other) != null) return reply("1", "对方已经是你的好友", "");
                for (String[] r : requests)
                    if (r[1].equals(uid) && r[2].equals(other)) return reply("1", "已经发送过好友请求", "");
                String rid = id();
                requests.add(new String[] {rid, uid, other});
                return reply("0", "已向" + users.get(other).nick + "发送好友请求", rid);
            }
            case "/messages": {
                List<String> rows = new ArrayList<>();
                for (int i = messages.size() - 1; i >= 0; i--) {
                    String[] m = messages.get(i);
                    if (m[0].equals(uid) && m[1].equals(other) || m[0].equals(other) && m[1].equals(uid))
                        rows.add(users.get(m[0]).nick + "\t" + m[2]);
                }
                return page(rows, q);
            }
            case "/messages/send": {
                String text = q.getOrDefault("text", "").replace('\t', ' ').replace('\n', ' ').trim();
                if (friendship(uid, other) == null) return reply("1", "对方不是你的好友", "");
                if (text.length() == 0) return reply("1", "请输入内容", "");
                messages.add(new String[] {uid, other, text});
                return reply("0", "已发送", "");
            }
            case "/user": {
                User u = users.get(other);
                if (u == null) return reply("1", "用户不存在", "");
                int count = 0, sent = 0;
                for (String[] f : friends) if (f[1].equals(other) || f[2].equals(other)) count++;
                for (String[] m : messages) if (m[0].equals(other)) sent++;
                return reply("0", u.nick, u.uid, "昵称:" + u.nick, "手机号码:" + u.phone, "荣誉点数:" + u.score,
                    "好友数:" + count, "留言数:" + sent, friendship(uid, other) != null ? "关系:好友" : "关系:陌生人");
            }
            default:
                return reply("1", "未知请求 " + path, "");
        }
    }

    static String[] friendship(String a, String b) {
        for (String[] f : friends)
            if (f[1].equals(a) && f[2].equals(b) || f[1].equals(b) && f[2].equals(a)) return f;
        return null;
    }

    static String record(String id, User u) {
        return id + "\t" + u.uid + "\t" + u.nick + "\t" + u.score + "\t分";
    }

    /** The page asked for, clamped to [1, totalPages]; an empty list is total 0, page 1. */
    static String page(List<String> rows, Map<String, String> q) {
        int size = Math.max(1, Integer.parseInt(q.getOrDefault("size", "10")));
        int total = (rows.size() + size - 1) / size;
        int current = Math.max(1, Math.min(Integer.parseInt(q.getOrDefault("page", "1")), total));
        List<String> part = rows.subList(Math.min(rows.size(), (current - 1) * size), Math.min(rows.size(), current * size));
        return reply("0", "", total + "\t" + current, part.toArray(new String[0]));
    }

    static String reply(String code, String message, String extra, String... records) {
        StringBuilder sb = new StringBuilder(code).append('\n').append(message).append('\n').append(extra).append('\n');
        for (String r : records) sb.append(r).append('\n');
        return sb.toString();
    }
}

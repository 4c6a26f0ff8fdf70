/*
 * Replacement for the app's server, which can't be had: a small working HTTP server that answers
 * every action the client calls (network.ACTION, contract in SERVER-API.md) from its own in-memory
 * store (users, sessions, cats, avatars, photos with thumbnails, bubbles, comments and replies,
 * likes, footprints, feedback) and serves the uploaded files back at the URLs it hands out.
 * Albums come from <dataDir>/albums.json, the latest version from <dataDir>/server.properties,
 * shipped images from <dataDir>/files/.
 * It also hosts the plain stand-in of WeChat's web API (sns/oauth2/access_token,
 * sns/oauth2/refresh_token, sns/userinfo): the openid is the code's part before its first '.'
 * (the WeChat SDK stand-in issues codes "<openid>.<nonce>"), tokens are "<openid>.<nonce>".
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class MiaoServer implements HttpHandler {

    private static final int THUMB_WIDTH = 240;
    private static final long WECHAT_EXPIRES_IN = 7200;

    private final File dataDir;
    private HttpServer http;
    private ExecutorService pool;

    // ---------------- store ----------------
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> identities = new HashMap<>();   // "type:identity" -> user uuid
    private final Map<String, String> sessions = new HashMap<>();     // session token -> user uuid
    private final Map<String, Cat> cats = new LinkedHashMap<>();
    private final Map<String, Photo> photos = new LinkedHashMap<>();
    private final Map<String, Bubble> bubbles = new LinkedHashMap<>();
    private final Map<String, Comment> comments = new LinkedHashMap<>();
    private final Map<String, Album> albums = new LinkedHashMap<>();
    private final List<String[]> feedbacks = new ArrayList<>();        // {uuid, user uuid, content, time}
    private final Map<String, byte[]> files = new HashMap<>();         // uploaded files by name
    private final Properties settings = new Properties();

    private static class Avatar { String uuid, file; long createtime; }

    private static class User {
        String uuid, nickname = "", email = "", location = "";
        int gender;
        long updatetime;
        final List<Avatar> avatars = new ArrayList<>();
    }

    private static class Cat {
        String uuid, owner, nickname = "", age = "", kind = "";
        int gender;
        long updatetime;
        final List<Avatar> avatars = new ArrayList<>();
    }

    private static class Photo {
        String uuid, owner, file, thumb, title;
        int width, height, thumbWidth, rank;
        long createtime, updatetime;
        boolean deleted;
    }

    private static class Bubble {
        String uuid, puuid, owner, content;
        int style, direction, rank;
        int[] position;
        long createtime, updatetime;
        final Map<String, Long> likes = new LinkedHashMap<>();   // user uuid -> time
    }

    /** A comment on a bubble (puuid and target = buuid) or on an album (puuid null, target = tuuid). */
    private static class Comment {
        String uuid, owner, content, puuid, target, reply, replyOwner;
        int rank;
        long createtime, updatetime;
    }

    private static class Album {
        String uuid, title, tag, photo;
        int rank;
        long createtime, updatetime;
        JSONArray rows;
        final Map<String, Long> likes = new LinkedHashMap<>();
    }

    /** A refused request: answered as errorcode + msg. */
    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> f = new HashMap<>();
        String host;
        User user;
    }

    public MiaoServer(File dataDir) throws Exception {
        this.dataDir = dataDir;
        InputStream in = new FileInputStream(new File(dataDir, "server.properties"));
        try {
            settings.load(new InputStreamReader(in, "UTF-8"));
        } finally {
            in.close();
        }
        JSONArray arr = new JSONArray(new String(Files.readAllBytes(new File(dataDir, "albums.json").toPath()), "UTF-8"));
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Album a = new Album();
            a.uuid = o.getString("uuid");
            a.title = o.getString("title");
            a.tag = o.optString("tag");
            a.photo = o.getString("photo");
            a.rank = o.optInt("rank");
            a.createtime = parseTime(o.getString("createtime"));
            a.updatetime = o.has("updatetime") ? parseTime(o.getString("updatetime")) : a.createtime;
            a.rows = o.getJSONArray("rows");
            for (int j = 0; j < a.rows.length(); j++) {
                JSONObject row = a.rows.getJSONObject(j);
                if (row.has("photo")) {
                    BufferedImage img = ImageIO.read(new File(new File(dataDir, "files"), row.getString("photo")));
                    row.put("width", img.getWidth());
                    row.put("height", img.getHeight());
                }
            }
            albums.put(a.uuid, a);
        }
    }

    /** Starts on 127.0.0.1:port (0 = a free port). */
    public MiaoServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "MiaoServer");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        http.start();
        return this;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---------------- HTTP ----------------

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Req r = new Req();
            r.host = ex.getRequestHeaders().getFirst("Host");
            if (r.host == null) r.host = "127.0.0.1:" + getPort();
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            if (path.startsWith("/headimg/")) {   // WeChat profile images: /headimg/<openid>/<size>
                serveFile(ex, "profile.png");
                return;
            }
            parseForm(ex.getRequestURI().getRawQuery(), r.p);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, type, r);
            } else {
                parseForm(new String(body, "UTF-8"), r.p);
            }
            JSONObject ans;
            synchronized (this) {
                ans = path.startsWith("/sns/") ? wechat(path.substring("/sns/".length()), r) : answer(path.substring(1), r);
            }
            if (ans == null) {
                send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
            } else {
                send(ex, 200, "application/json; charset=utf-8", ans.toString().getBytes("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] data;
        synchronized (this) {
            data = files.get(name);
        }
        File shipped = new File(new File(dataDir, "files"), name);
        if (data == null && !name.contains("/") && !name.contains("..") && shipped.isFile()) {
            data = Files.readAllBytes(shipped.toPath());
        }
        if (data == null) {
            send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
        } else {
            String ext = name.substring(name.lastIndexOf('.') + 1);
            send(ex, 200, "png".equals(ext) ? "image/png" : "jpg".equals(ext) ? "image/jpeg" : "gif".equals(ext) ? "image/gif"
                    : "application/octet-stream", data);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

    private static void parseMultipart(byte[] body, String type, Req r) throws IOException {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!m.find()) return;
        byte[] delim = ("\r\n--" + m.group(1)).getBytes("ISO-8859-1");
        byte[] blank = "\r\n\r\n".getBytes("ISO-8859-1");
        // the body opens with the delimiter without its leading CRLF
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0) - 2;
        while (pos >= -2) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, "UTF-8");
            Matcher nm = NAME.matcher(head);
            if (nm.find()) {
                byte[] data = Arrays.copyOfRange(body, headEnd + blank.length, next);
                if (head.contains("filename=")) {
                    r.f.put(nm.group(1), data);
                } else {
                    r.p.put(nm.group(1), new String(data, "UTF-8"));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------- helpers ----------------

    private static long now() {
        return System.currentTimeMillis() / 1000 * 1000;
    }

    private static String fmt(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(t);
    }

    private static long parseTime(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
        } catch (ParseException e) {
            throw new Fail(5, "时间格式错误：" + s);
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A field that must be present and not empty. */
    private static String need(Req r, String name) {
        String v = r.p.get(name);
        if (v == null || v.trim().isEmpty()) throw new Fail(1, "缺少参数：" + name);
        return v;
    }

    private static String opt(Req r, String name) {
        String v = r.p.get(name);
        return v == null || v.isEmpty() ? null : v;
    }

    private static int num(String v, String name) {
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new Fail(5, "参数格式错误：" + name);
        }
    }

    private String url(Req r, String file) {
        return "http://" + r.host + "/files/" + file;
    }

    private String avatarURL(Req r, List<Avatar> avatars) {
        return url(r, avatars.isEmpty() ? "profile.png" : avatars.get(0).file);
    }

    private static String ext(byte[] d) {
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "png";
        if (d.length > 1 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) return "jpg";
        if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "gif";
        return "img";
    }

    private String keep(String name, byte[] data) {
        String file = name + "." + ext(data);
        files.put(file, data);
        return file;
    }

    private JSONArray avatars(Req r, List<Avatar> list) throws Exception {
        JSONArray arr = new JSONArray();
        for (Avatar a : list) {
            arr.put(new JSONObject().put("url", url(r, a.file)).put("uuid", a.uuid).put("createtime", fmt(a.createtime)));
        }
        return arr;
    }

    private Photo photo(String uuid) {
        Photo p = photos.get(uuid);
        if (p == null || p.deleted) throw new Fail(3, "图片不存在");
        return p;
    }

    private Cat cat(Req r, String uuid) {
        Cat c = cats.get(uuid);
        if (c == null || !c.owner.equals(r.user.uuid)) throw new Fail(3, "喵咪不存在");
        return c;
    }

    private int likes(Photo p) {
        int n = 0;
        for (Bubble b : bubbles.values()) {
            if (b.puuid.equals(p.uuid)) n += b.likes.size();
        }
        return n;
    }

    // ---------------- the app's actions ----------------

    private JSONObject answer(String action, Req r) throws Exception {
        try {
            if (action.equals("Login.py")) return login(r);
            if (!Arrays.asList("Version.py", "GetUserInfo.py", "UpdateUserInfo.py", "ModifyUserAvatar.py", "GetAllMiaoInfo.py",
                    "UpdateMiaoInfo.py", "DeleteMiaoInfo.py", "ModifyMiaoAvatar.py", "FeedBack.py", "FoundList.py", "FoundPage.py",
                    "FoundDetail.py", "NewComment.py", "NewBubble.py", "Good.py", "NewPhoto.py", "MainList.py", "Topic.py",
                    "TopicDetail.py", "DeletePhoto.py", "DeleteComment.py").contains(action)) {
                return null;
            }
            String uuid = sessions.get(need(r, "token"));
            if (uuid == null) throw new Fail(2, "登录已失效，请重新登录");
            r.user = users.get(uuid);
            JSONObject ans = new JSONObject().put("errorcode", 0);
            switch (action) {
                case "Version.py": version(r, ans); break;
                case "GetUserInfo.py": getUserInfo(r, ans); break;
                case "UpdateUserInfo.py": updateUserInfo(r, ans); break;
                case "ModifyUserAvatar.py": modifyAvatar(r, r.user.avatars, ans); r.user.updatetime = now(); break;
                case "GetAllMiaoInfo.py": getAllMiaoInfo(r, ans); break;
                case "UpdateMiaoInfo.py": updateMiaoInfo(r, ans); break;
                case "DeleteMiaoInfo.py": cats.remove(cat(r, need(r, "uuid")).uuid); break;
                case "ModifyMiaoAvatar.py": {
                    Cat c = cat(r, need(r, "muuid"));
                    modifyAvatar(r, c.avatars, ans);
                    c.updatetime = now();
                    break;
                }
                case "FeedBack.py": {
                    String id = newId();
                    feedbacks.add(new String[] {id, r.user.uuid, need(r, "content"), fmt(now())});
                    ans.put("uuid", id);
                    break;
                }
                case "FoundList.py": foundList(r, ans); break;
                case "FoundPage.py": foundPage(r, ans); break;
                case "FoundDetail.py": foundDetail(r, ans); break;
                case "NewComment.py": newComment(r, ans); break;
                case "NewBubble.py": {
                    Bubble b = newBubble(r, photo(need(r, "puuid")), need(r, "content"));
                    ans.put("uuid", b.uuid).put("updatetime", fmt(b.updatetime));
                    break;
                }
                case "Good.py": good(r, ans); break;
                case "NewPhoto.py": newPhoto(r, ans); break;
                case "MainList.py": mainList(r, ans); break;
                case "Topic.py": topic(r, ans); break;
                case "TopicDetail.py": topicDetail(r, ans); break;
                case "DeletePhoto.py": deletePhoto(r); break;
                case "DeleteComment.py": deleteComment(r); break;
            }
            return ans;
        } catch (Fail f) {
            return new JSONObject().put("errorcode", f.code).put("msg", f.getMessage());
        }
    }

    /** Users come from the sign-in identity: weibo token "<uid>.<nonce>" gives uid; QQ and weixin give openid. */
    private JSONObject login(Req r) throws Exception {
        String type = need(r, "type"), token = need(r, "token"), id;
        if (type.equals("weibo")) {
            id = token.indexOf('.') < 0 ? token : token.substring(0, token.indexOf('.'));
            if (id.isEmpty()) throw new Fail(5, "微博授权无效");
        } else if (type.equals("QQ") || type.equals("weixin")) {
            id = need(r, "openid");
        } else {
            throw new Fail(5, "不支持的登录方式：" + type);
        }
        String uuid = identities.get(type + ":" + id);
        boolean isNew = uuid == null;
        if (isNew) {
            User u = new User();
            u.uuid = uuid = newId();
            u.updatetime = now();
            users.put(uuid, u);
            identities.put(type + ":" + id, uuid);
        }
        String session = newId();
        sessions.put(session, uuid);
        JSONArray miao = new JSONArray();
        for (Cat c : cats.values()) {
            if (c.owner.equals(uuid)) miao.put(new JSONObject().put("uuid", c.uuid).put("updatetime", fmt(c.updatetime)));
        }
        return new JSONObject().put("errorcode", 0).put("token", session).put("uuid", uuid).put("newuser", isNew ? 1 : 0)
                .put("updatetime", fmt(users.get(uuid).updatetime)).put("miaoinfo", miao);
    }

    /** updatetype 0: up to date, 1: a newer version, 2: below the lowest supported version. */
    private void version(Req r, JSONObject ans) throws Exception {
        if (!need(r, "type").equals("Android")) throw new Fail(5, "不支持的平台");
        String v = need(r, "version"), latest = settings.getProperty("version");
        int type = compareVersions(v, latest) >= 0 ? 0 : compareVersions(v, settings.getProperty("minversion", "0")) < 0 ? 2 : 1;
        ans.put("updatetype", type).put("version", latest).put("url", "http://" + r.host + settings.getProperty("url"))
                .put("message", type == 0 ? settings.getProperty("message.latest") : settings.getProperty("message"));
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? num(x[i], "version") : 0) - (i < y.length ? num(y[i], "version") : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private void getUserInfo(Req r, JSONObject ans) throws Exception {
        User u = r.user;
        int pcount = 0, bcount = 0, ccount = 0;
        for (Photo p : photos.values()) if (!p.deleted && p.owner.equals(u.uuid)) pcount++;
        for (Bubble b : bubbles.values()) if (b.owner.equals(u.uuid)) bcount++;
        for (Comment c : comments.values()) if (c.owner.equals(u.uuid)) ccount++;
        ans.put("nickname", u.nickname).put("email", u.email).put("pcount", pcount).put("bcount", bcount).put("ccount", ccount)
                .put("level", 1 + (pcount + bcount + ccount) / 10).put("location", u.location).put("gender", u.gender)
                .put("updatetime", fmt(u.updatetime)).put("avatar", avatars(r, u.avatars));
    }

    private void updateUserInfo(Req r, JSONObject ans) throws Exception {
        User u = r.user;
        if (opt(r, "gender") != null) u.gender = num(opt(r, "gender"), "gender");
        if (opt(r, "nickname") != null) u.nickname = opt(r, "nickname");
        if (opt(r, "email") != null) u.email = opt(r, "email");
        if (opt(r, "location") != null) u.location = opt(r, "location");
        u.updatetime = now();
        ans.put("updatetime", fmt(u.updatetime));
    }

    /** type 1 + file avatar: add as current; type 1 + uuid: make that one current; type 2: delete the current one. */
    private void modifyAvatar(Req r, List<Avatar> list, JSONObject ans) throws Exception {
        String type = need(r, "type");
        if (type.equals("1") && r.f.containsKey("avatar")) {
            byte[] data = r.f.get("avatar");
            if (data.length == 0) throw new Fail(5, "头像文件为空");
            Avatar a = new Avatar();
            a.uuid = newId();
            a.file = keep(a.uuid, data);
            a.createtime = now();
            list.add(0, a);
        } else if (type.equals("1")) {
            String uuid = need(r, "uuid");
            Avatar found = null;
            for (Avatar a : list) if (a.uuid.equals(uuid)) found = a;
            if (found == null) throw new Fail(3, "头像不存在");
            list.remove(found);
            list.add(0, found);
        } else if (type.equals("2")) {
            if (list.isEmpty()) throw new Fail(3, "没有可删除的头像");
            list.remove(0);
        } else {
            throw new Fail(5, "参数格式错误：type");
        }
        ans.put("updatetime", fmt(now()));
        if (list.isEmpty()) {
            ans.put("uuid", "").put("avatar", "");
        } else {
            Avatar cur = list.get(0);
            ans.put("uuid", cur.uuid).put("avatar", url(r, cur.file)).put("createtime", fmt(cur.createtime));
        }
    }

    private void getAllMiaoInfo(Req r, JSONObject ans) throws Exception {
        JSONArray data = new JSONArray();
        for (Cat c : cats.values()) {
            if (!c.owner.equals(r.user.uuid)) continue;
            data.put(new JSONObject().put("uuid", c.uuid).put("nickname", c.nickname).put("gender", c.gender).put("age", c.age)
                    .put("kind", c.kind).put("updatetime", fmt(c.updatetime)).put("avatar", avatars(r, c.avatars)));
        }
        ans.put("data", data);
    }

    private void updateMiaoInfo(Req r, JSONObject ans) throws Exception {
        Cat c;
        boolean isNew = opt(r, "uuid") == null;
        if (isNew) {
            c = new Cat();
            c.uuid = newId();
            c.owner = r.user.uuid;
            c.nickname = need(r, "nickname");
        } else {
            c = cat(r, opt(r, "uuid"));
        }
        if (opt(r, "gender") != null) c.gender = num(opt(r, "gender"), "gender");
        if (opt(r, "nickname") != null) c.nickname = opt(r, "nickname");
        if (opt(r, "age") != null) c.age = opt(r, "age");
        if (opt(r, "kind") != null) c.kind = opt(r, "kind");
        c.updatetime = now();
        ans.put("updatetime", fmt(c.updatetime));
        if (isNew) {
            cats.put(c.uuid, c);
            r.user.updatetime = c.updatetime;
            ans.put("uuid", c.uuid).put("userinfoupdatetime", fmt(r.user.updatetime));
        }
    }

    /** Photos changed at or after updatetime, newest first; deleted ones with delete 1. */
    private void foundList(Req r, JSONObject ans) throws Exception {
        long since = parseTime(need(r, "updatetime"));
        List<Photo> list = new ArrayList<>();
        for (Photo p : photos.values()) if (p.updatetime >= since) list.add(p);
        Collections.sort(list, new Comparator<Photo>() {
            @Override
            public int compare(Photo a, Photo b) {
                return Long.compare(b.updatetime, a.updatetime);
            }
        });
        JSONArray data = new JSONArray();
        for (Photo p : list) {
            data.put(new JSONObject().put("uuid", p.uuid).put("delete", p.deleted ? 1 : 0).put("rank", p.rank)
                    .put("updatetime", fmt(p.updatetime)));
        }
        ans.put("data", data);
    }

    private JSONObject photoJSON(Req r, Photo p) throws Exception {
        User owner = users.get(p.owner);
        return new JSONObject().put("thumburl", url(r, p.thumb)).put("uuuid", p.owner).put("nickname", owner.nickname)
                .put("avatar", avatarURL(r, owner.avatars)).put("title", p.title).put("gallcount", likes(p)).put("rank", p.rank)
                .put("createtime", fmt(p.createtime)).put("zoom", (double) p.thumbWidth / p.width)
                .put("updatetime", fmt(p.updatetime)).put("width", p.width).put("height", p.height);
    }

    /** The listed photos that exist; unknown or deleted ones are left out. */
    private void foundPage(Req r, JSONObject ans) throws Exception {
        JSONArray data = new JSONArray();
        for (String id : need(r, "uuidlist").split("[\\s,\\[\\]\"]+")) {
            Photo p = photos.get(id);
            if (p != null && !p.deleted) data.put(photoJSON(r, p).put("puuid", p.uuid));
        }
        ans.put("data", data);
    }

    private JSONObject commentJSON(Req r, Comment c) throws Exception {
        User u = users.get(c.owner);
        JSONObject o = new JSONObject().put("updatetime", fmt(c.updatetime)).put("uuid", c.uuid).put("rank", c.rank)
                .put("content", c.content).put("avatar", avatarURL(r, u.avatars)).put("uuuid", u.uuid)
                .put("nickname", u.nickname).put("createtime", fmt(c.createtime));
        if (c.puuid != null) o.put("buuid", c.target);
        if (c.reply != null) {
            User ru = users.get(c.replyOwner);
            o.put("reply", new JSONObject().put("uuuid", ru.uuid).put("nickname", ru.nickname)
                    .put("avatar", avatarURL(r, ru.avatars)).put("uuid", c.reply));
        }
        return o;
    }

    private void foundDetail(Req r, JSONObject ans) throws Exception {
        Photo p = photo(need(r, "uuid"));
        JSONObject o = photoJSON(r, p);
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            ans.put(k, o.get(k));
        }
        ans.put("photourl", url(r, p.file));
        JSONArray bs = new JSONArray(), cs = new JSONArray();
        for (Bubble b : bubbles.values()) {
            if (!b.puuid.equals(p.uuid)) continue;
            User u = users.get(b.owner);
            JSONArray pos = new JSONArray();
            for (int v : b.position) pos.put(v);
            bs.put(new JSONObject().put("direction", b.direction).put("uuid", b.uuid).put("isgood", b.likes.containsKey(r.user.uuid) ? 1 : 0)
                    .put("style", b.style).put("rank", b.rank).put("content", b.content).put("avatar", avatarURL(r, u.avatars))
                    .put("updatetime", fmt(b.updatetime)).put("position", pos).put("uuuid", u.uuid).put("gcount", b.likes.size())
                    .put("nickname", u.nickname).put("createtime", fmt(b.createtime)));
        }
        for (Comment c : comments.values()) {
            if (p.uuid.equals(c.puuid)) cs.put(commentJSON(r, c));
        }
        ans.put("bubble", bs).put("comment", cs);
    }

    /** A bubble with the given text from the fields position, style and direction, on the given photo. */
    private Bubble newBubble(Req r, Photo p, String content) {
        String position = need(r, "position");
        int style = num(need(r, "style"), "style"), direction = num(need(r, "direction"), "direction");
        Matcher m = Pattern.compile("-?\\d+").matcher(position);
        int[] pos = new int[4];
        for (int i = 0; i < 4; i++) {
            if (!m.find()) throw new Fail(5, "参数格式错误：position");
            pos[i] = Integer.parseInt(m.group());
        }
        Bubble b = new Bubble();
        b.uuid = newId();
        b.puuid = p.uuid;
        b.owner = r.user.uuid;
        b.content = content;
        b.style = style;
        b.direction = direction;
        b.position = pos;
        b.createtime = b.updatetime = p.updatetime = now();
        bubbles.put(b.uuid, b);
        return b;
    }

    private void newComment(Req r, JSONObject ans) throws Exception {
        String type = need(r, "type");
        Comment c = new Comment();
        if (type.equals("bubble")) {
            Photo p = photo(need(r, "puuid"));
            Bubble b = bubbles.get(need(r, "buuid"));
            if (b == null || !b.puuid.equals(p.uuid)) throw new Fail(3, "气泡不存在");
            c.puuid = p.uuid;
            c.target = b.uuid;
            b.updatetime = p.updatetime = now();
        } else if (type.equals("topic")) {
            Album a = albums.get(need(r, "tuuid"));
            if (a == null) throw new Fail(3, "专辑不存在");
            c.target = a.uuid;
            a.updatetime = now();
        } else {
            throw new Fail(5, "参数格式错误：type");
        }
        c.content = need(r, "content");
        if (opt(r, "rcuuid") != null) {
            Comment rc = comments.get(opt(r, "rcuuid"));
            if (rc == null || !rc.target.equals(c.target)) throw new Fail(3, "回复的评论不存在");
            c.reply = rc.uuid;
            c.replyOwner = rc.owner;
        }
        c.uuid = newId();
        c.owner = r.user.uuid;
        c.createtime = c.updatetime = now();
        comments.put(c.uuid, c);
        ans.put("uuid", c.uuid).put("updatetime", fmt(c.updatetime));
    }

    /** A like counts once per user; gcount is the number of users who liked. */
    private void good(Req r, JSONObject ans) throws Exception {
        String type = need(r, "type"), uuid = need(r, "uuid");
        Map<String, Long> likes;
        if (type.equals("bubble")) {
            Bubble b = bubbles.get(uuid);
            if (b == null) throw new Fail(3, "气泡不存在");
            likes = b.likes;
            if (!likes.containsKey(r.user.uuid)) b.updatetime = photos.get(b.puuid).updatetime = now();
        } else if (type.equals("topic")) {
            Album a = albums.get(uuid);
            if (a == null) throw new Fail(3, "专辑不存在");
            likes = a.likes;
            if (!likes.containsKey(r.user.uuid)) a.updatetime = now();
        } else {
            throw new Fail(5, "参数格式错误：type");
        }
        if (!likes.containsKey(r.user.uuid)) likes.put(r.user.uuid, now());
        ans.put("gcount", likes.size());
    }

    /** Keeps the picture, makes a thumbnail at most THUMB_WIDTH wide, and the first bubble. */
    private void newPhoto(Req r, JSONObject ans) throws Exception {
        byte[] data = r.f.get("picture");
        if (data == null || data.length == 0) throw new Fail(1, "缺少参数：picture");
        if (r.p.get("content") == null) throw new Fail(1, "缺少参数：content");
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
        if (img == null) throw new Fail(5, "无法识别的图片格式");
        Photo p = new Photo();
        p.uuid = newId();
        p.owner = r.user.uuid;
        p.title = r.p.get("content");
        p.width = img.getWidth();
        p.height = img.getHeight();
        p.thumbWidth = Math.min(p.width, THUMB_WIDTH);
        BufferedImage thumb = new BufferedImage(p.thumbWidth, Math.max(1, p.height * p.thumbWidth / p.width), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpg", out);
        p.createtime = now();
        Bubble b = newBubble(r, p, p.title);
        p.file = keep(p.uuid, data);
        p.thumb = keep(p.uuid + "_thumb", out.toByteArray());
        photos.put(p.uuid, p);
        ans.put("puuid", p.uuid).put("purl", url(r, p.file)).put("turl", url(r, p.thumb)).put("buuid", b.uuid)
                .put("pupdatetime", fmt(p.updatetime)).put("bupdatetime", fmt(b.updatetime));
    }

    /** The user's footprints: photos posted, bubbled or liked on, whose last such act is at or after updatetime. */
    private void mainList(Req r, JSONObject ans) throws Exception {
        long since = parseTime(need(r, "updatetime"));
        String me = r.user.uuid;
        JSONArray data = new JSONArray();
        for (Photo p : photos.values()) {
            if (p.deleted) continue;
            boolean posted = p.owner.equals(me), bubbled = false, liked = false;
            long time = posted ? p.createtime : 0;
            for (Bubble b : bubbles.values()) {
                if (!b.puuid.equals(p.uuid)) continue;
                if (b.owner.equals(me)) {
                    bubbled = true;
                    time = Math.max(time, b.createtime);
                }
                if (b.likes.containsKey(me)) {
                    liked = true;
                    time = Math.max(time, b.likes.get(me));
                }
            }
            if ((posted || bubbled || liked) && time >= since) {
                data.put(new JSONObject().put("uuid", p.uuid).put("thumburl", url(r, p.thumb)).put("width", p.width)
                        .put("height", p.height).put("isphoto", posted ? 1 : 0).put("isbubble", bubbled ? 1 : 0)
                        .put("isgood", liked ? 1 : 0).put("time", fmt(time)));
            }
        }
        ans.put("data", data);
    }

    private void topic(Req r, JSONObject ans) throws Exception {
        long since = parseTime(need(r, "updatetime"));
        JSONArray data = new JSONArray();
        for (Album a : albums.values()) {
            if (a.updatetime < since) continue;
            data.put(new JSONObject().put("uuid", a.uuid).put("delete", 0).put("photo", url(r, a.photo)).put("title", a.title)
                    .put("tag", a.tag).put("rank", a.rank).put("createtime", fmt(a.createtime)).put("updatetime", fmt(a.updatetime)));
        }
        ans.put("data", data);
    }

    private void topicDetail(Req r, JSONObject ans) throws Exception {
        Album a = albums.get(need(r, "uuid"));
        if (a == null) throw new Fail(3, "专辑不存在");
        JSONArray rows = new JSONArray(), cs = new JSONArray();
        for (int i = 0; i < a.rows.length(); i++) {
            JSONObject row = a.rows.getJSONObject(i);
            rows.put(row.has("photo") ? new JSONObject().put("photo", url(r, row.getString("photo"))).put("width", row.getInt("width"))
                    .put("height", row.getInt("height")) : new JSONObject().put("content", row.getString("content")));
        }
        for (Comment c : comments.values()) {
            if (c.puuid == null && c.target.equals(a.uuid)) cs.put(commentJSON(r, c));
        }
        ans.put("topic", rows).put("comment", cs);
    }

    private void deletePhoto(Req r) {
        Photo p = photo(need(r, "uuid"));
        if (!p.owner.equals(r.user.uuid)) throw new Fail(4, "无权删除");
        p.deleted = true;
        p.updatetime = now();
        bubbles.values().removeIf(b -> b.puuid.equals(p.uuid));
        comments.values().removeIf(c -> p.uuid.equals(c.puuid));
    }

    /** Deletes the user's own comment, or own bubble with its comments. */
    private void deleteComment(Req r) {
        String uuid = need(r, "uuid");
        Comment c = comments.get(uuid);
        Bubble b = bubbles.get(uuid);
        if (c == null && b == null) throw new Fail(3, "评论不存在");
        if (!(c != null ? c.owner : b.owner).equals(r.user.uuid)) throw new Fail(4, "无权删除");
        if (c != null) {
            comments.remove(uuid);
            comments.values().removeIf(x -> uuid.equals(x.reply));
            if (c.puuid != null) {
                photos.get(c.puuid).updatetime = now();
            } else {
                albums.get(c.target).updatetime = now();
            }
        } else {
            bubbles.remove(uuid);
            comments.values().removeIf(x -> uuid.equals(x.target));
            photos.get(b.puuid).updatetime = now();
        }
    }

    // ---------------- WeChat's web API (plain stand-in) ----------------

    private JSONObject wechat(String api, Req r) throws Exception {
        String openid;
        switch (api) {
            case "oauth2/access_token": {
                // Any non-empty appid and secret pass here, and the secret is never matched
                // against the appid, whereas the real WeChat endpoint accepts only a registered
                // app's own values.
                if (opt(r, "appid") == null) return wxError(40013, "invalid appid");
                if (opt(r, "secret") == null) return wxError(40125, "invalid appsecret");
                if (!"authorization_code".equals(opt(r, "grant_type"))) return wxError(40117, "invalid grant_type");
                String code = opt(r, "code");
                // A code is never marked as used and never expires here, so the same code yields a
                // fresh token on every call, whereas WeChat authorization codes work once and
                // lapse after a few minutes.
                if (code == null || code.startsWith(".")) return wxError(40029, "invalid code");
                openid = code.indexOf('.') < 0 ? code : code.substring(0, code.indexOf('.'));
                return wxToken(openid, openid + "." + newId());
            }
            case "oauth2/refresh_token": {
                if (opt(r, "appid") == null) return wxError(40013, "invalid appid");
                if (!"refresh_token".equals(opt(r, "grant_type"))) return wxError(40117, "invalid grant_type");
                String refresh = opt(r, "refresh_token");
                // No record of issued refresh tokens is kept, so any value with a non-empty part
                // before its first '.' is accepted and never expires, whereas WeChat refuses
                // refresh tokens it did not issue and those past their lifetime.
                if (refresh == null || refresh.indexOf('.') <= 0) return wxError(40030, "invalid refresh_token");
                return wxToken(refresh.substring(0, refresh.indexOf('.')), refresh);
            }
            case "userinfo": {
                String token = opt(r, "access_token");
                openid = opt(r, "openid");
                if (openid == null) return wxError(40003, "invalid openid");
                // The access token is checked only by its openid prefix, so it stays valid forever
                // despite the expires_in of 7200 seconds given out by wxToken, whereas WeChat
                // refuses tokens after they expire.
                if (token == null || !token.startsWith(openid + ".")) return wxError(40001, "invalid credential, access_token is invalid");
                // The profile is built from the openid rather than read from an account. The same
                // openid always gives the same nickname (the last four characters of the openid
                // behind a fixed prefix), sex and place, because h comes from String.hashCode,
                // which is fixed for a given string.
                int h = openid.hashCode() & 0x7fffffff;
                String[][] places = {{"广东", "广州"}, {"浙江", "杭州"}, {"四川", "成都"}, {"北京", "北京"}};
                // Here sex is always 1 or 2, whereas WeChat can also return 0 for unknown. The
                // headimgurl points back at this server, whose /headimg/ path returns the same
                // profile.png for every openid and size, while WeChat's URL serves the user's own
                // picture from WeChat's image host.
                return new JSONObject().put("openid", openid).put("nickname", "微信用户" + openid.substring(Math.max(0, openid.length() - 4)))
                        .put("sex", h % 2 + 1).put("language", "zh_CN").put("province", places[h % places.length][0])
                        .put("city", places[h % places.length][1]).put("country", "中国")
                        .put("headimgurl", "http://" + r.host + "/headimg/" + openid + "/0").put("privilege", new JSONArray());
            }
            default:
                return null;
        }
    }

    /**
     * A new access token is issued even for a refresh, while the refresh token passed in comes
     * back unchanged. The scope is always snsapi_userinfo, whatever scope the client asked for,
     * whereas WeChat returns the scope that was actually granted.
     */
    private static JSONObject wxToken(String openid, String refresh) throws Exception {
        return new JSONObject().put("access_token", openid + "." + newId()).put("expires_in", WECHAT_EXPIRES_IN)
                .put("refresh_token", refresh).put("openid", openid).put("scope", "snsapi_userinfo");
    }

    private static JSONObject wxError(int code, String msg) throws Exception {
        return new JSONObject().put("errcode", code).put("errmsg", msg);
    }
}

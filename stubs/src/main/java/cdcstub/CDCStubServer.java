// Stand-in for the CDC service: a loopback HTTP server with its state in memory; it replicates nothing.
package cdcstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the JSON calls of the CDC client. Each family has three kinds: connections, schemes and
 * table entries. Objects are kept per kind; the table check is the only outside call.
 */
public class CDCStubServer {
    private static final String[] PG = {"d_PostgreSQL", "d_PostgreTableSync", "d_PostgreTableSyncEntry", "jdbc:postgresql://"};
    private static final String[] MY = {"d_MySQL", "d_MySQLTableSync", "d_MySQLTableSyncEntry", "jdbc:mariadb://"};
    private static final Pattern PATH = Pattern.compile("/api/(invoke|data)/(\\w+)\\.(\\w+)");
    private static final String NOT_FOUND = "life.server.error.not_found";

    private final HttpServer server;
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> store = new HashMap<>();
    private int seq;

    private CDCStubServer(HttpServer server) {
        this.server = server;
    }

    public static CDCStubServer start() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("cdcstub.port", 0)), 0);
            CDCStubServer stub = new CDCStubServer(http);
            http.createContext("/", stub::handle);
            http.start();
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String out;
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            String body = buf.toString("UTF-8").trim();
            JSONObject req = body.isEmpty() ? new JSONObject() : JSON.parseObject(body);
            synchronized (this) {
                out = JSON.toJSONString(answer(ex, req), SerializerFeature.DisableCircularReferenceDetect);
            }
        } catch (Exception e) {
            JSONObject err = new JSONObject(true);
            err.put("#code", e instanceof Fail ? ((Fail) e).code : "life.server.error.internal");
            err.put("#message", String.valueOf(e.getMessage()));
            if (!(e instanceof Fail)) {
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                err.put("#stacktrace", trace.toString());
            }
            out = err.toJSONString();
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object answer(HttpExchange ex, JSONObject req) {
        String path = ex.getRequestURI().getPath();
        if (!"POST".equals(ex.getRequestMethod())) {
            throw new Fail(NOT_FOUND, "only POST is served");
        }
        if ("/api/login".equals(path)) {
            if (!System.getProperty("cdcstub.user", "cdc").equals(req.getString("u"))
                    || !System.getProperty("cdcstub.pwd", "cdc").equals(req.getString("p"))) {
                throw new Fail("life.server.error.login_failed", "wrong user or password");
            }
            String id = UUID.randomUUID().toString();
            sessions.put(id, System.currentTimeMillis());
            return Collections.singletonMap("a", id);
        }
        String session = ex.getRequestHeaders().getFirst("a");
        Long since = sessions.get(session);
        if (since == null || System.currentTimeMillis() - since > Long.getLong("cdcstub.session.seconds", 1800) * 1000) {
            sessions.remove(session);
            throw new Fail("life.server.error.session_timeout", "session timeout");
        }
        Matcher m = PATH.matcher(path);
        String[] fam = !m.matches() ? null : m.group(2).startsWith("d_Postgre") ? PG : m.group(2).startsWith("d_MySQL") ? MY : null;
        int kind = fam == null ? -1 : Arrays.asList(fam).subList(0, 3).indexOf(m.group(2));
        String op = kind < 0 ? "" : m.group(3);
        if (kind < 0 || "data".equals(m.group(1)) != "view".equals(op)) {
            throw new Fail(NOT_FOUND, "no such call: " + path);
        }
        Map<String, JSONObject> objs = objs(fam[kind]);
        if ("view".equals(op)) {
            return get(fam[kind], req.getString("id"));
        } else if ("query".equals(op)) {
            return query(objs, req, kind);
        } else if (kind == 0 && "create".equals(op)) {
            return add(objs, "c", req);
        } else if (kind == 1 && "create".equals(op)) {
            get(fam[0], text(req.get("src_db")));
            req.put("state", "DISABLED");
            return add(objs, "s", req);
        } else if (kind == 1 && ("enable".equals(op) || "start".equals(op))) {
            JSONObject scheme = get(fam[1], req.getString("id"));
            if ("start".equals(op) && !"ENABLED".equals(scheme.get("state"))) {
                throw new Fail("life.server.error.state", "scheme " + scheme.get("id") + " is " + scheme.get("state") + ", not ENABLED");
            }
            scheme.put("state", "start".equals(op) ? "RUNNING" : "ENABLED");
            return scheme.get("id");
        } else if (kind == 2 && Arrays.asList("create", "append", "add_tables").contains(op)) {
            String ids = addTables(fam, req, "add_tables".equals(op));
            // append answers an object holding the id, the others the bare id
            return "append".equals(op) ? Collections.singletonMap("id", ids) : ids;
        } else if (kind == 2 && ("reinitiate".equals(op) || "resume".equals(op))) {
            JSONObject entry = get(fam[2], req.getString("id"));
            check(entry, fam);
            return Collections.singletonMap("%result%", entry.get("id"));
        }
        throw new Fail(NOT_FOUND, "no such call: " + path);
    }

    private String addTables(String[] fam, JSONObject req, boolean batch) {
        JSONObject scheme = get(fam[1], text(req.get("owner")));
        String tarId = text(req.get("tar_db"));
        // a target connection may be of the other family
        JSONObject tar = get(objs(PG[0]).containsKey(tarId) ? PG[0] : MY[0], tarId);
        String names = req.getString(batch ? "candidate_tables" : "table_name");
        if (names == null) {
            throw new Fail("life.server.error.bad_request", "no table given");
        }
        List<String> ids = new ArrayList<>();
        for (String name : batch ? names.split(",") : new String[] {names}) {
            if (name.trim().isEmpty()) {
                continue;
            }
            JSONObject entry = new JSONObject(true);
            entry.put("owner", scheme.get("id"));
            entry.put("table_group", req.get("table_group"));
            entry.put("table_name", name.trim());
            entry.put("tar_db", Collections.singletonMap("id", tar.get("id")));
            entry.put("#params", req.get("#params"));
            ids.add(add(objs(fam[2]), "t", entry));
            check(entry, fam);
        }
        return String.join(",", ids);
    }

    /**
     * Connections match on every key sent, schemes on src_db or else title, entries on the four
     * status keys, and entries alone are paged.
     */
    private static JSONObject query(Map<String, JSONObject> objs, JSONObject req, int kind) {
        List<String> keys = kind == 0 ? new ArrayList<>(req.keySet())
                : kind == 1 ? Collections.singletonList(req.containsKey("src_db") ? "src_db" : "title")
                : Arrays.asList("owner", "tar_db", "table_name", "table_group");
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject o : objs.values()) {
            boolean ok = true;
            for (String k : keys) {
                ok &= !req.containsKey(k) || text(req.get(k)).equals(text(o.get(k)));
            }
            if (ok) {
                hits.add(o);
            }
        }
        int total = hits.size();
        int pages = 1;
        if (kind == 2 && req.containsKey("__PAGE_SIZE__")) {
            int size = Math.max(1, req.getIntValue("__PAGE_SIZE__"));
            int from = Math.min(total, (Math.max(1, req.containsKey("__PAGE__") ? req.getIntValue("__PAGE__") : 1) - 1) * size);
            pages = (total + size - 1) / size;
            hits = hits.subList(from, Math.min(from + size, total));
        }
        JSONObject res = new JSONObject(true);
        res.put("info_list", hits);
        res.put("total", total);
        res.put("page_count", pages);
        return res;
    }

    /**
     * Looks the table up in the scheme's source database and records the outcome on the entry.
     */
    private void check(JSONObject entry, String[] fam) {
        JSONObject src = get(fam[0], get(fam[1], entry.getString("owner")).getString("src_db"));
        String table = entry.getString("table_name").toLowerCase(Locale.ENGLISH);
        String url = fam[3] + src.get("server_name") + ":" + src.get("server_port") + "/" + src.get("sql_database");
        String message = null;
        try (Connection c = DriverManager.getConnection(url, src.getString("user_name"), src.getString("password"));
                ResultSet rs = c.getMetaData().getTables(c.getCatalog(), null, table, null)) {
            boolean found = false;
            while (rs.next()) {
                found |= table.equalsIgnoreCase(rs.getString("TABLE_NAME"));
            }
            if (!found) {
                message = "table " + table + " does not exist in the source database " + src.get("sql_database");
            }
        } catch (SQLException e) {
            message = e.getMessage();
        }
        Map<String, String> now = Collections.singletonMap("value", new Timestamp(System.currentTimeMillis()).toString());
        entry.put("failed", message != null);
        entry.put("initiated", message == null);
        entry.put("message", message);
        entry.put("time", now);
        entry.put("initiated_time", message == null ? now : null);
    }

    private Map<String, JSONObject> objs(String kind) {
        return store.computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    private JSONObject get(String kind, String id) {
        JSONObject o = objs(kind).get(id);
        if (o == null) {
            throw new Fail("life.server.error.no_such_object", "unknown " + kind + " id: " + id);
        }
        return o;
    }

    private String add(Map<String, JSONObject> objs, String prefix, JSONObject o) {
        String id = prefix + (++seq);
        o.put("id", id);
        objs.put(id, o);
        return id;
    }

    /**
     * A value as text for comparing; a reference object such as {"id":"c1"} counts as its id.
     */
    private static String text(Object v) {
        return v instanceof Map ? String.valueOf(((Map<?, ?>) v).get("id")) : String.valueOf(v);
    }

    private static class Fail extends RuntimeException {
        private final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}

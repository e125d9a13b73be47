/*
 * Loads each line of stubs/data/plans.tsv not starting with # as a tab-separated plan (id, name,
 * author, type, level, likes), together with imgs/<id>.png. It then serves that list through the
 * JDK's HttpServer from start() until stop(). Every handler and likes() synchronize on the server
 * object, so votes and uploads on server threads and reads from a test share one list. api.php
 * filters by type, by level (0 means any) and by a case-insensitive name substring. It orders by
 * newest id when new=1, or else by most likes and then lowest id. It skips page×30 plans and
 * returns up to 30 as five-line records, and a missing or bad number gives E#1. Votes change likes
 * by one, and upload.php appends a multipart plan under the highest id plus one.
 */
package plansite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the plans website, which can't be had here: api.php, like.php, dislike.php,
 * imgs/ID.png and upload.php on 127.0.0.1:80, with its plans in memory, seeded from
 * stubs/data. stubs/hosts points the app's host names at it.
 */
public class PlansServer {
    static final int PAGE_SIZE = 30;

    static class Plan {
        int id, type, level, likes;
        String name, author;
        byte[] image;
    }

    private final List<Plan> plans = new ArrayList<>();
    private final HttpServer server;
    /** How many api.php requests were answered. */
    public int apiRequests;

    public PlansServer() throws IOException {
        Path data = Paths.get("stubs/data");
        for (String line : Files.readAllLines(data.resolve("plans.tsv"), StandardCharsets.UTF_8)) {
            if (line.startsWith("#")) continue;
            String[] f = line.split("\t");
            Plan plan = new Plan();
            plan.id = Integer.parseInt(f[0]);
            plan.name = f[1];
            plan.author = f[2];
            plan.type = Integer.parseInt(f[3]);
            plan.level = Integer.parseInt(f[4]);
            plan.likes = Integer.parseInt(f[5]);
            plan.image = Files.readAllBytes(data.resolve("imgs/" + plan.id + ".png"));
            plans.add(plan);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/plans/api.php", this::api);
        server.createContext("/plans/like.php", e -> vote(e, 1));
        server.createContext("/plans/dislike.php", e -> vote(e, -1));
        server.createContext("/plans/imgs/", this::image);
        server.createContext("/plans/upload.php", this::upload);
    }

    public PlansServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized int likes(int id) {
        Plan plan = find(id);
        return plan == null ? 0 : plan.likes;
    }

    private synchronized void api(HttpExchange e) throws IOException {
        apiRequests++;
        Map<String, String> q = query(e);
        int page, level;
        Integer type;
        try {
            page = Integer.parseInt(q.get("page"));
            level = q.containsKey("level") ? Integer.parseInt(q.get("level")) : 0;
            type = q.containsKey("type") ? Integer.valueOf(q.get("type")) : null;
        } catch (NumberFormatException ex) {
            answer(e, 200, "E#1".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = q.containsKey("name") ? q.get("name").toLowerCase() : null;
        Comparator<Plan> order = "1".equals(q.get("new"))
                ? Comparator.comparingInt((Plan p) -> -p.id)
                : Comparator.comparingInt((Plan p) -> -p.likes).thenComparingInt(p -> p.id);
        String body = plans.stream()
                .filter(p -> type == null || p.type == type)
                .filter(p -> level == 0 || p.level == level)
                .filter(p -> name == null || p.name.toLowerCase().contains(name))
                .sorted(order)
                .skip((long) page * PAGE_SIZE).limit(PAGE_SIZE)
                .map(p -> p.name + "\n" + p.author + "\n" + p.type + "\n" + p.level + "\n" + p.id + "\n")
                .collect(Collectors.joining());
        answer(e, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void vote(HttpExchange e, int change) throws IOException {
        Plan plan;
        try {
            plan = find(Integer.parseInt(query(e).get("id")));
        } catch (NumberFormatException ex) {
            plan = null;
        }
        if (plan == null) {
            answer(e, 404, new byte[0]);
            return;
        }
        plan.likes += change;
        answer(e, 200, "OK".getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void image(HttpExchange e) throws IOException {
        String file = e.getRequestURI().getPath().substring("/plans/imgs/".length());
        Plan plan = null;
        if (file.matches("\\d+\\.png")) plan = find(Integer.parseInt(file.substring(0, file.length() - 4)));
        if (plan == null) {
            answer(e, 404, new byte[0]);
            return;
        }
        e.getResponseHeaders().set("Content-Type", "image/png");
        answer(e, 200, plan.image);
    }

    private synchronized void upload(HttpExchange e) throws IOException {
        Map<String, byte[]> form = multipart(e);
        if (!"POST".equals(e.getRequestMethod()) || form == null
                || !form.keySet().containsAll(java.util.Arrays.asList("name", "type", "level", "filename"))) {
            answer(e, 400, new byte[0]);
            return;
        }
        Plan plan = new Plan();
        try {
            plan.type = Integer.parseInt(text(form.get("type")));
            plan.level = Integer.parseInt(text(form.get("level")));
        } catch (NumberFormatException ex) {
            answer(e, 400, new byte[0]);
            return;
        }
        plan.name = URLDecoder.decode(text(form.get("name")), "UTF-8");
        plan.author = "";
        plan.image = form.get("filename");
        plan.id = plans.stream().mapToInt(p -> p.id).max().orElse(0) + 1;
        plans.add(plan);
        answer(e, 202, new byte[0]);
    }

    private Plan find(int id) {
        for (Plan plan : plans) if (plan.id == id) return plan;
        return null;
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8).trim();
    }

    private static Map<String, String> query(HttpExchange e) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = e.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    /** Reads a multipart/form-data body into its parts by name, or null if it is none. */
    private static Map<String, byte[]> multipart(HttpExchange e) throws IOException {
        String contentType = e.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.contains("boundary=")) return null;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        byte[] body = readAll(e.getRequestBody());
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        // The body starts with "--boundary"; a leading CRLF makes every delimiter alike.
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        int start = indexOf(all, delimiter, 0);
        while (start >= 0) {
            int headers = start + delimiter.length + 2;
            int end = indexOf(all, delimiter, headers);
            if (end < 0) break;
            String part = new String(all, headers, end - headers, StandardCharsets.ISO_8859_1);
            int split = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (split > 0 && nameAt >= 0 && nameAt < split) {
                String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
                byte[] content = new byte[end - headers - split - 4];
                System.arraycopy(all, headers + split + 4, content, 0, content.length);
                parts.put(name, content);
            }
            start = end;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void answer(HttpExchange e, int status, byte[] body) throws IOException {
        e.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(body);
        }
    }
}

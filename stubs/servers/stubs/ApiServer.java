// Stand-in for the app's REST API (devices, questions, answered questions, games, highscores,
// reported questions, question images): a small in-memory server on com.sun.net.httpserver.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class ApiServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    static class Highscore {
        int highscoreId;
        int deviceId;
        String type;
        int categoryId;
        int questionCount;
        String name;
        int score;
    }

    private final HttpServer mServer;
    private final QuestionBank mQuestionBank;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<Integer, String> mDeviceTokens = new HashMap<>();
    private final List<Highscore> mHighscores = new ArrayList<>();
    private final List<JsonObject> mAnsweredQuestions = new ArrayList<>();
    private final List<JsonObject> mGames = new ArrayList<>();
    private final List<Integer> mReportedQuestionIds = new ArrayList<>();
    private final byte[] mImage;

    public ApiServer(int port) throws IOException {
        this(port, new QuestionBank());
    }

    public ApiServer(int port, QuestionBank questionBank) throws IOException {
        mQuestionBank = questionBank;
        try (InputStream in = ApiServer.class.getResourceAsStream("/question-image.png")) {
            mImage = in.readAllBytes();
        }
        mServer = HttpServer.create(new InetSocketAddress(port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** Base URL the app uses as its API URL, e.g. http://localhost:8090/api */
    public String getBaseUrl() {
        return "http://localhost:" + getPort() + "/api";
    }

    public synchronized List<Integer> getReportedQuestionIds() {
        return new ArrayList<>(mReportedQuestionIds);
    }

    /** Bodies of POST /v1/answeredQuestions, with the sender's "deviceId" added. */
    public synchronized List<JsonObject> getAnsweredQuestions() {
        return new ArrayList<>(mAnsweredQuestions);
    }

    /** Bodies of POST /v1/games, with the sender's "deviceId" added. */
    public synchronized List<JsonObject> getGames() {
        return new ArrayList<>(mGames);
    }

    public synchronized int getHighscoreCount() {
        return mHighscores.size();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && path.endsWith(QuestionBank.IMAGE_PATH)) {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, mImage.length);
                exchange.getResponseBody().write(mImage);
                return;
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            JsonObject body = null;
            if (method.equals("POST")) {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = text.isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
            }
            Object answer;
            if (method.equals("POST") && path.endsWith("/v1/devices")) {
                answer = postDevice(body);
            } else if (!isKnownEndpoint(method, path)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            } else if (!isAuthorized(query)) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("errorCode", "401");
                data.put("userMessage", "Not authorized.");
                answer = result("ERROR", data);
            } else if (path.endsWith("/v1/questions")) {
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host")
                        + path.substring(0, path.length() - "/v1/questions".length());
                answer = result("SUCCESS", mQuestionBank.pick(Integer.parseInt(query.get("category")),
                        Integer.parseInt(query.get("count")), Boolean.parseBoolean(query.get("images")), base));
            } else if (path.endsWith("/v1/highscores") && method.equals("GET")) {
                answer = getHighscores(query);
            } else if (path.endsWith("/v1/highscores")) {
                answer = postHighscore(query, body);
            } else {
                answer = record(path, query, body);
            }
            byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static boolean isKnownEndpoint(String method, String path) {
        if (method.equals("GET")) {
            return path.endsWith("/v1/questions") || path.endsWith("/v1/highscores");
        }
        return method.equals("POST") && (path.endsWith("/v1/answeredQuestions") || path.endsWith("/v1/games")
                || path.endsWith("/v1/reportedQuestions") || path.endsWith("/v1/highscores"));
    }

    private synchronized Map<String, Object> postDevice(JsonObject body) {
        String deviceId = stringOrEmpty(body.get("deviceId"));
        String token = stringOrEmpty(body.get("token"));
        Map<String, Object> data = new LinkedHashMap<>();
        if (deviceId.isEmpty()) {
            int id = mDeviceTokens.size() + 1;
            StringBuilder newToken = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                newToken.append(String.format("%02x", mRandom.nextInt(256)));
            }
            mDeviceTokens.put(id, newToken.toString());
            data.put("deviceId", id);
            data.put("token", newToken.toString());
            return result("SUCCESS", data);
        }
        Integer id = parseInt(deviceId);
        if (id == null || !token.equals(mDeviceTokens.get(id))) {
            data.put("userMessage", "Device not found.");
            return result("ERROR", data);
        }
        data.put("deviceId", id);
        data.put("token", token);
        return result("SUCCESS", data);
    }

    private synchronized boolean isAuthorized(Map<String, String> query) {
        Integer id = parseInt(query.get("deviceId"));
        return id != null && query.get("token") != null && query.get("token").equals(mDeviceTokens.get(id));
    }

    private synchronized Map<String, Object> record(String path, Map<String, String> query, JsonObject body) {
        if (path.endsWith("/v1/reportedQuestions")) {
            mReportedQuestionIds.add(body.get("questionId").getAsInt());
        } else {
            body.addProperty("deviceId", parseInt(query.get("deviceId")));
            if (path.endsWith("/v1/games")) {
                mGames.add(body);
            } else {
                mAnsweredQuestions.add(body);
            }
        }
        return result("SUCCESS", new LinkedHashMap<>());
    }

    private synchronized Map<String, Object> getHighscores(Map<String, String> query) {
        List<Highscore> list = ranked(query.get("gameType"), Integer.parseInt(query.get("categoryId")));
        int count = Integer.parseInt(query.getOrDefault("count", "20"));
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("highscores", toMaps(list, offset, count));
        if (query.get("scoreToRank") != null) {
            data.put("rank", rank(list, Integer.parseInt(query.get("scoreToRank"))));
        }
        return result("SUCCESS", data);
    }

    private synchronized Map<String, Object> postHighscore(Map<String, String> query, JsonObject body) {
        Highscore highscore = new Highscore();
        highscore.highscoreId = mHighscores.size() + 1;
        highscore.deviceId = parseInt(query.get("deviceId"));
        highscore.type = body.get("type").getAsString();
        highscore.categoryId = body.get("categoryId").getAsInt();
        highscore.questionCount = body.get("questionCount").getAsInt();
        highscore.name = body.get("name").getAsString();
        highscore.score = body.get("score").getAsInt();
        mHighscores.add(highscore);
        List<Highscore> list = ranked(highscore.type, highscore.categoryId);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("highscoreId", highscore.highscoreId);
        data.put("highscores", toMaps(list, 0, 20));
        data.put("rank", rank(list, highscore.score));
        return result("SUCCESS", data);
    }

    /** Scores of one game type and category, best first; equal scores keep their posting order. */
    private List<Highscore> ranked(String type, int categoryId) {
        List<Highscore> list = new ArrayList<>();
        for (Highscore h : mHighscores) {
            if (h.type.equals(type) && h.categoryId == categoryId) {
                list.add(h);
            }
        }
        list.sort((a, b) -> Integer.compare(b.score, a.score));
        return list;
    }

    private static int rank(List<Highscore> list, int score) {
        int better = 0;
        for (Highscore h : list) {
            if (h.score > score) better++;
        }
        return better + 1;
    }

    private static List<Map<String, Object>> toMaps(List<Highscore> list, int offset, int count) {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (int i = Math.max(offset, 0); i < list.size() && maps.size() < count; i++) {
            Highscore h = list.get(i);
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("highscoreId", h.highscoreId);
            map.put("deviceId", h.deviceId);
            map.put("name", h.name);
            map.put("score", h.score);
            maps.add(map);
        }
        return maps;
    }

    private static Map<String, Object> result(String status, Object data) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("status", status);
        map.put("data", data);
        return map;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        if (rawQuery == null) return map;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String stringOrEmpty(JsonElement element) {
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static Integer parseInt(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        server.start();
        System.out.println("API server: " + server.getBaseUrl());
    }
}

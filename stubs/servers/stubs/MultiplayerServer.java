// Stand-in for the app's multiplayer server (Socket.IO): pairs heads-up players, runs invite-code
// games with friends and relays answers, on netty-socketio. Devices are checked against the REST
// API stand-in's /v1/devices and questions come from the shared QuestionBank.
package stubs;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.protocol.JacksonJsonSupport;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiplayerServer {
    private static final int QUESTION_COUNT = 10;
    private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    static class Player {
        int deviceId;
        int categoryId;
        Map<String, Object> data;
        SocketIOClient client;
        boolean loaded;
        Map<Integer, Object> answers = new HashMap<>();
        int lastAnswerReceived = -1;

        Player(int deviceId, Map<String, Object> data, SocketIOClient client) {
            this.deviceId = deviceId;
            this.data = data;
            this.client = client;
        }
    }

    static class Room {
        String code;
        int categoryId;
        boolean friends;
        Player creator;
        Player opponent;
        Map<Integer, Player> requests = new LinkedHashMap<>();
        List<Map<String, Object>> questions;
        boolean started;

        Player other(Player player) {
            return player == creator ? opponent : creator;
        }
    }

    private final SocketIOServer mServer;
    private final String mApiUrl;
    private final QuestionBank mQuestionBank;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Room> mRooms = new HashMap<>();
    private final List<Player> mWaiting = new ArrayList<>();

    public MultiplayerServer(int port, String apiUrl) {
        this(port, apiUrl, new QuestionBank());
    }

    public MultiplayerServer(int port, String apiUrl, QuestionBank questionBank) {
        mApiUrl = apiUrl;
        mQuestionBank = questionBank;
        Configuration config = new Configuration();
        config.setPort(port == 0 ? freePort() : port);
        config.getSocketConfig().setReuseAddress(true);
        config.setJsonSupport(new JacksonJsonSupport() {
            @Override
            protected void init(ObjectMapper objectMapper) {
                super.init(objectMapper);
                // netty-socketio leaves out null map values; the app needs "image": null etc.
                objectMapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
            }
        });
        mServer = new SocketIOServer(config);
        mServer.addEventListener("find_opponent", Map.class, (client, data, ack) -> findOpponent(client, data));
        mServer.addEventListener("create_game", Map.class, (client, data, ack) -> createGame(client, data, ack));
        mServer.addEventListener("request_join_game", Map.class, (client, data, ack) -> requestJoinGame(client, data, ack));
        mServer.addEventListener("request_join_game_accepted", Object.class, (client, data, ack) -> joinAccepted(client, data, ack));
        mServer.addEventListener("request_join_game_rejected", Object.class, (client, data, ack) -> joinRejected(client, data));
        mServer.addEventListener("get_questions", Object.class, (client, data, ack) -> getQuestions(client));
        mServer.addEventListener("questions_loaded", Object.class, (client, data, ack) -> questionsLoaded(client, true));
        mServer.addEventListener("questions_not_loaded", Object.class, (client, data, ack) -> questionsLoaded(client, false));
        mServer.addEventListener("answer_question", Map.class, (client, data, ack) -> answerQuestion(client, data, ack));
        mServer.addEventListener("request_answer", Object.class, (client, data, ack) -> requestAnswer(client, data));
        mServer.addEventListener("end_game", Object.class, (client, data, ack) -> endGame(client, data));
        mServer.addEventListener("join_game_in_progress", Map.class, (client, data, ack) -> joinGameInProgress(client, data, ack));
        mServer.addDisconnectListener(this::disconnected);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop();
    }

    public int getPort() {
        return mServer.getConfiguration().getPort();
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    // ---- heads-up games

    private void findOpponent(SocketIOClient client, Map<?, ?> data) {
        Integer deviceId = authenticate(data);
        if (deviceId == null) return;
        Player player = new Player(deviceId, playerData(data), client);
        player.categoryId = toInt(data.get("categoryId"), 1);
        synchronized (this) {
            Player waiting = null;
            for (Player p : mWaiting) {
                if (p.categoryId == player.categoryId && p.client != client && p.client.isChannelOpen()) {
                    waiting = p;
                    break;
                }
            }
            if (waiting == null) {
                mWaiting.add(player);
                return;
            }
            mWaiting.remove(waiting);
            Room room = newRoom(player.categoryId, waiting);
            room.opponent = player;
            room.questions = mQuestionBank.pick(room.categoryId, QUESTION_COUNT, true, mApiUrl);
            sendQuestions(room, waiting, player);
            sendQuestions(room, player, waiting);
        }
    }

    private void sendQuestions(Room room, Player to, Player other) {
        Map<String, Object> opponentData = new LinkedHashMap<>(other.data);
        opponentData.put("roomId", room.code);
        to.client.sendEvent("questions_received", room.questions, opponentData);
    }

    // ---- games with friends

    private void createGame(SocketIOClient client, Map<?, ?> data, AckRequest ack) {
        Integer deviceId = authenticate(data);
        if (deviceId == null) {
            ack.sendAckData(null, null, "authentication_error");
            return;
        }
        synchronized (this) {
            Room room = null;
            for (Room r : mRooms.values()) {
                if (r.friends && !r.started && r.creator.deviceId == deviceId) {
                    room = r;
                }
            }
            if (room == null) {
                room = newRoom(toInt(data.get("categoryId"), 1), new Player(deviceId, playerData(data), client));
                room.friends = true;
                ack.sendAckData("waiting", room.code, null);
                return;
            }
            if (room.opponent == null) {
                ack.sendAckData("waiting", room.code, null);
            } else {
                Map<String, Object> opponentData = new LinkedHashMap<>(room.opponent.data);
                opponentData.put("inviteCode", room.code);
                ack.sendAckData("ready", opponentData, null);
            }
            creatorBack(room, client, playerData(data));
        }
    }

    /** The creator's new connection takes over; the opponent and waiting joiners hear about it. */
    private void creatorBack(Room room, SocketIOClient client, Map<String, Object> data) {
        room.creator.client = client;
        room.creator.data = data;
        if (isConnected(room.opponent)) {
            room.opponent.client.sendEvent("opponent_joined", withCategory(room.creator.data, room));
        }
        for (Player p : room.requests.values()) {
            if (isConnected(p)) {
                client.sendEvent("join_game_requested", joinRequest(p));
            }
        }
    }

    private void requestJoinGame(SocketIOClient client, Map<?, ?> data, AckRequest ack) {
        if (data == null || toInt(data.get("deviceId"), -1) <= 0 || !(data.get("token") instanceof String)
                || !(data.get("roomId") instanceof String)) {
            ack.sendAckData(null, null, "data_error");
            return;
        }
        Integer deviceId = authenticate(data);
        if (deviceId == null) {
            ack.sendAckData(null, null, "authentication_error");
            return;
        }
        synchronized (this) {
            Room room = mRooms.get(((String) data.get("roomId")).toUpperCase());
            if (room == null || !room.friends) {
                ack.sendAckData(null, null, "game_not_found");
            } else if (room.started) {
                ack.sendAckData(null, null, "game_in_progress");
            } else if (room.creator.deviceId == deviceId) {
                if (room.opponent == null) {
                    Map<String, Object> info = new LinkedHashMap<>();
                    info.put("inviteCode", room.code);
                    info.put("categoryId", room.categoryId);
                    ack.sendAckData("waiting_for_other", info, null);
                } else {
                    ack.sendAckData("ready_creator", withCategory(room.opponent.data, room), null);
                }
                creatorBack(room, client, playerData(data));
            } else if (room.opponent != null && room.opponent.deviceId != deviceId) {
                ack.sendAckData(null, null, "waiting_room_full");
            } else if (room.opponent != null) {
                room.opponent.client = client;
                room.opponent.data = playerData(data);
                ack.sendAckData("ready_other", withCategory(room.creator.data, room), null);
                if (isConnected(room.creator)) {
                    room.creator.client.sendEvent("opponent_joined", new LinkedHashMap<>(room.opponent.data));
                }
            } else {
                Player joiner = new Player(deviceId, playerData(data), client);
                room.requests.put(deviceId, joiner);
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("categoryId", room.categoryId);
                if (isConnected(room.creator)) {
                    ack.sendAckData("waiting_for_accept", info, null);
                    room.creator.client.sendEvent("join_game_requested", joinRequest(joiner));
                } else {
                    ack.sendAckData("waiting_for_creator", info, null);
                }
            }
        }
    }

    private synchronized void joinAccepted(SocketIOClient client, Object deviceId, AckRequest ack) {
        Room room = creatorRoom(client);
        Player joiner = room == null ? null : room.requests.remove(toInt(deviceId, -1));
        if (joiner == null || !isConnected(joiner) || room.opponent != null) {
            ack.sendAckData(null, "not_found");
            return;
        }
        room.opponent = joiner;
        ack.sendAckData(new LinkedHashMap<>(joiner.data), null);
        joiner.client.sendEvent("opponent_joined", withCategory(room.creator.data, room));
        for (Player p : room.requests.values()) {
            if (isConnected(p)) p.client.sendEvent("request_join_game_rejected");
        }
        room.requests.clear();
    }

    private synchronized void joinRejected(SocketIOClient client, Object deviceId) {
        Room room = creatorRoom(client);
        Player joiner = room == null ? null : room.requests.remove(toInt(deviceId, -1));
        if (isConnected(joiner)) {
            joiner.client.sendEvent("request_join_game_rejected");
        }
    }

    private synchronized void getQuestions(SocketIOClient client) {
        Room room = creatorRoom(client);
        if (room == null || room.started) return;
        if (!isConnected(room.opponent)) {
            client.sendEvent("game_not_started", "room_not_full");
            return;
        }
        room.questions = mQuestionBank.pick(room.categoryId, QUESTION_COUNT, true, mApiUrl);
        for (Player p : new Player[]{room.creator, room.opponent}) {
            p.loaded = false;
            p.answers.clear();
            p.lastAnswerReceived = -1;
        }
        room.creator.client.sendEvent("questions_received", room.questions);
        room.opponent.client.sendEvent("questions_received", room.questions);
    }

    // ---- playing

    private synchronized void questionsLoaded(SocketIOClient client, boolean loaded) {
        Room room = roomOf(client);
        if (room == null || room.started || room.questions == null) return;
        if (!loaded) {
            room.questions = null;
            sendToBoth(room, "game_not_started", "questions_not_loaded");
            return;
        }
        playerOf(room, client).loaded = true;
        if (room.creator.loaded && room.opponent.loaded) {
            room.started = true;
            sendToBoth(room, "game_started");
        }
    }

    private synchronized void answerQuestion(SocketIOClient client, Map<?, ?> data, AckRequest ack) {
        Room room = roomOf(client);
        if (room != null && data != null) {
            int index = toInt(data.get("questionIndex"), -1);
            playerOf(room, client).answers.put(index, data);
            Player other = room.other(playerOf(room, client));
            if (isConnected(other)) {
                other.client.sendEvent("opponent_answered", data);
                other.lastAnswerReceived = Math.max(other.lastAnswerReceived, index);
            }
            if (room.friends && index == QUESTION_COUNT - 1 && other != null && other.answers.containsKey(index)) {
                room.started = false;   // game over: the two may play again in this room
            }
        }
        ack.sendAckData();
    }

    private synchronized void requestAnswer(SocketIOClient client, Object index) {
        Room room = roomOf(client);
        if (room == null) return;
        Player other = room.other(playerOf(room, client));
        if (isConnected(other)) {
            other.client.sendEvent("request_answer", index);
        }
    }

    private synchronized void endGame(SocketIOClient client, Object reason) {
        Room room = roomOf(client);
        if (room == null) return;
        Player other = room.other(playerOf(room, client));
        if (isConnected(other)) {
            other.client.sendEvent("game_ended", reason);
        }
        mRooms.remove(room.code);
    }

    private void joinGameInProgress(SocketIOClient client, Map<?, ?> data, AckRequest ack) {
        Integer deviceId = authenticate(data);
        if (deviceId == null) {
            ack.sendAckData(null, null, "authentication_error");
            return;
        }
        synchronized (this) {
            Room room = data.get("roomId") instanceof String ? mRooms.get((String) data.get("roomId")) : null;
            Player player = null;
            if (room != null) {
                if (room.creator.deviceId == deviceId) {
                    player = room.creator;
                } else if (room.opponent != null && room.opponent.deviceId == deviceId) {
                    player = room.opponent;
                }
            }
            if (player == null) {
                ack.sendAckData(null, null, "game_ended");
                return;
            }
            player.client = client;
            Player other = room.other(player);
            Object answer = null;
            int latest = -1;
            for (int index : other.answers.keySet()) {
                latest = Math.max(latest, index);
            }
            if (latest > player.lastAnswerReceived) {
                answer = other.answers.get(latest);
                player.lastAnswerReceived = latest;
            }
            if (isConnected(other)) {
                other.client.sendEvent("opponent_joined_game_in_progress");
            }
            ack.sendAckData(answer, isConnected(other), null);
        }
    }

    private synchronized void disconnected(SocketIOClient client) {
        mWaiting.removeIf(p -> p.client == client);
        for (Room room : mRooms.values()) {
            room.requests.values().removeIf(p -> p.client == client);
        }
        Room room = roomOf(client);
        if (room == null) return;
        Player player = playerOf(room, client);
        player.client = null;
        Player other = room.other(player);
        if (isConnected(other)) {
            other.client.sendEvent("opponent_disconnected");
        }
    }

    // ---- helpers

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Room newRoom(int categoryId, Player creator) {
        Room room = new Room();
        do {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                code.append(CODE_CHARS.charAt(mRandom.nextInt(CODE_CHARS.length())));
            }
            room.code = code.toString();
        } while (mRooms.containsKey(room.code));
        room.categoryId = categoryId;
        room.creator = creator;
        mRooms.put(room.code, room);
        return room;
    }

    private Room roomOf(SocketIOClient client) {
        for (Room room : mRooms.values()) {
            if (playerOf(room, client) != null) return room;
        }
        return null;
    }

    private Room creatorRoom(SocketIOClient client) {
        Room room = roomOf(client);
        return room != null && room.creator.client == client ? room : null;
    }

    private static Player playerOf(Room room, SocketIOClient client) {
        if (room.creator.client == client) return room.creator;
        if (room.opponent != null && room.opponent.client == client) return room.opponent;
        return null;
    }

    private static boolean isConnected(Player player) {
        return player != null && player.client != null && player.client.isChannelOpen();
    }

    private static void sendToBoth(Room room, String event, Object... args) {
        for (Player p : new Player[]{room.creator, room.opponent}) {
            if (isConnected(p)) p.client.sendEvent(event, args);
        }
    }

    private static Map<String, Object> withCategory(Map<String, Object> data, Room room) {
        Map<String, Object> map = new LinkedHashMap<>(data);
        map.put("categoryId", room.categoryId);
        return map;
    }

    private static Map<String, Object> joinRequest(Player player) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", player.data.get("name"));
        map.put("deviceId", player.deviceId);
        return map;
    }

    /** The player fields other clients see; keys without a value are left out. */
    private static Map<String, Object> playerData(Map<?, ?> data) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("deviceId", toInt(data.get("deviceId"), -1));
        for (String key : new String[]{"name", "googlePlayerId", "avatar"}) {
            if (data.get(key) != null) map.put(key, data.get(key));
        }
        return map;
    }

    private static int toInt(Object value, int fallback) {
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Checks {deviceId, token} with the API stand-in's /v1/devices; returns the device id or null. */
    private Integer authenticate(Map<?, ?> data) {
        if (data == null) return null;
        int deviceId = toInt(data.get("deviceId"), -1);
        Object token = data.get("token");
        if (deviceId <= 0 || !(token instanceof String) || ((String) token).isEmpty()) return null;
        try {
            JsonObject body = new JsonObject();
            body.addProperty("deviceId", String.valueOf(deviceId));
            body.addProperty("token", (String) token);
            HttpURLConnection connection = (HttpURLConnection) new URL(mApiUrl + "/v1/devices").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            JsonObject response;
            try (InputStream in = connection.getInputStream()) {
                response = new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            boolean valid = response.get("status").getAsString().equals("SUCCESS")
                    && response.getAsJsonObject("data").get("deviceId").getAsInt() == deviceId;
            return valid ? deviceId : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        String apiUrl = args.length > 1 ? args[1] : "http://localhost:8090/api";
        MultiplayerServer server = new MultiplayerServer(port, apiUrl);
        server.start();
        System.out.println("Multiplayer server: " + server.getBaseUrl() + " (API " + apiUrl + ")");
    }
}

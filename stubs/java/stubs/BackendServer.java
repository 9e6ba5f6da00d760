// Stand-in for the app's own backend: a small local HTTP server that answers each /v3/... path
// from stubs/data/backend.json (media from stubs/data/media), by the request's own parameters, as [0, "OK", funcid, nonce, data].
// Billing: pay orders are created and kept here and stay unpaid; only a test's own markPaid call
// pays one, which then unlocks its book in bookinfo2.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class BackendServer {
    public final HttpServer server;
    public final JsonObject data;
    public final String dataDir;
    /** Pay orders by trade number: {tradeno, bookid, price, paytype, paid}. */
    public final java.util.LinkedHashMap<String, JsonObject> orders = new java.util.LinkedHashMap<>();
    /** Word results submitted, by word id: {read, write, ex1, ex2} scores (×10). */
    public final java.util.Map<String, JsonObject> wordResults = new java.util.HashMap<>();
    /** The word book: rows of the words added, from the data file's "words" table, in the order added. */
    public final java.util.List<JsonArray> wordBook = new java.util.ArrayList<>();
    /** Exercise sets begun, by unit id: the question rows in order, each with the answer submitted (score5, score100, answer). */
    public final java.util.Map<String, JsonArray> exerSets = new java.util.HashMap<>();
    /** Unit results submitted: [unit id, score ×10, right rate], by unit id. */
    public final java.util.Map<String, JsonArray> unitScores = new java.util.LinkedHashMap<>();
    /** The wrong-answer book: question rows in the order added. */
    public final JsonArray exerBook = new JsonArray();
    /** Favourite videos: their videolist rows with the time added. */
    public final JsonArray favourites = new JsonArray();
    /** Game results by "game type:unit id" (unit "0" the challenge): [time or levels passed, rate ×100]. */
    public final java.util.Map<String, JsonArray> gameResults = new java.util.HashMap<>();

    /**
     * data file: {path: {"by": parameter name, "answers": {value or "*": data}, "raw": true for a
     * reply that is the data itself, as the dictionary REST calls have it}}
     */
    public BackendServer(int port, String dataFile) throws IOException {
        dataDir = Paths.get(dataFile).getParent().toString();
        data = new Gson().fromJson(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8), JsonObject.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public void answer(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().startsWith("/media/")) {
            media(exchange);
            return;
        }
        byte[] raw;
        try (InputStream in = exchange.getRequestBody()) {
            raw = in.readAllBytes();
        }
        java.util.Map<String, byte[]> parts = parts(raw, exchange.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(parts.containsKey("JsonData") ? parts.get("JsonData") : raw, StandardCharsets.UTF_8);
        int start = body.indexOf('{');
        JsonObject params = start < 0 ? new JsonObject() : new Gson().fromJson(body.substring(start, body.lastIndexOf('}') + 1), JsonObject.class);
        String path = exchange.getRequestURI().getPath();
        JsonObject route = data.getAsJsonObject(path);
        JsonElement computed = compute(path, params, parts);
        JsonArray reply = new JsonArray();
        if (computed != null) {
            reply.add(0);
            reply.add("OK");
            reply.add(params.has("funcid") ? params.get("funcid").getAsInt() : 0);
            reply.add(params.has("nonce") ? params.get("nonce").getAsString() : "");
            reply.add(computed);
        } else if (route == null) {
            reply.add(1);
            reply.add("unknown path");
        } else {
            JsonObject answers = route.getAsJsonObject("answers");
            String by = route.has("by") ? route.get("by").getAsString() : null;
            JsonElement answer = by != null && params.has(by) && answers.has(params.get(by).getAsString())
                    ? answers.get(params.get(by).getAsString()) : answers.get("*");
            reply.add(answer == null ? 1 : 0);
            reply.add(answer == null ? "no data" : "OK");
            reply.add(params.has("funcid") ? params.get("funcid").getAsInt() : 0);
            reply.add(params.has("nonce") ? params.get("nonce").getAsString() : "");
            if (answer != null) reply.add(answer);
        }
        if (route != null && route.has("raw") && reply.size() > 4) reply = reply.get(4).getAsJsonArray();
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answers computed from the request and what earlier requests stored, or null for the data file's answer. */
    public synchronized JsonElement compute(String path, JsonObject params, java.util.Map<String, byte[]> parts) {
        String book = params.has("bookid") ? params.get("bookid").getAsString() : "";
        switch (path) {
            case "/v3/WXpay/wxreqpay": {
                JsonObject order = order(book, params, 0);
                JsonObject pay = new JsonObject();
                pay.addProperty("appid", "wxd0a1b2c3d4e5f6a7");
                pay.addProperty("noncestr", order.get("tradeno").getAsString());
                pay.addProperty("package", "Sign=WXPay");
                pay.addProperty("partnerid", "1000000001");
                pay.addProperty("prepayid", "wx" + order.get("tradeno").getAsString());
                pay.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                pay.addProperty("sign", "5ign");
                return array(0, "success", order.get("tradeno").getAsString(), pay);
            }
            case "/v3/ALIpay/alireqpay": {
                String tradeNo = order(book, params, 1).get("tradeno").getAsString();
                return array(tradeNo, "out_trade_no=" + tradeNo + "&total_amount=" + params.get("saleprice").getAsString());
            }
            case "/v3/WXpay/getpaycode":
            case "/v3/ALIpay/getpaycode": {
                String tradeNo = order(book, params, path.startsWith("/v3/WX") ? 2 : 3).get("tradeno").getAsString();
                return array(0, "success", tradeNo, "https://pay.example/qr/" + tradeNo);
            }
            case "/v3/WXpay/querypay":
            case "/v3/ALIpay/querypay": {
                JsonObject order = orders.get(params.get("tradeno").getAsString());
                boolean paid = order != null && order.get("paid").getAsBoolean();
                String status = path.startsWith("/v3/WX") ? (paid ? "SUCCESS" : "NOTPAY") : (paid ? "TRADE_SUCCESS" : "WAIT_BUYER_PAY");
                return array(status, 0, "", "");
            }
            case "/v3/Serve/servicecode":
                // the code that the app made up for this call, now known to the service
                return array(params.get("servcode").getAsInt());
            case "/v3/userdata/getpays": {
                JsonArray rows = new JsonArray();
                for (JsonObject order : orders.values()) {
                    JsonArray info = data.getAsJsonObject("/v3/bookdata/bookinfo2").getAsJsonObject("answers").getAsJsonArray(order.get("bookid").getAsString());
                    rows.add(array(info.get(22), info.get(23), info.get(24), order.get("tradeno"), order.get("time"),
                            order.get("paid").getAsBoolean() ? "2027-12-31" : "", order.get("paid").getAsBoolean() ? 1 : 0,
                            order.get("price"), order.get("paytype"), order.get("bookid"), info.get(25)));
                }
                return rows;
            }
            case "/v3/bookdata/bookinfo2": {
                JsonObject answers = data.getAsJsonObject(path).getAsJsonObject("answers");
                if (!answers.has(book)) return null;
                JsonArray info = answers.getAsJsonArray(book).deepCopy();
                for (JsonObject order : orders.values())
                    if (order.get("bookid").getAsString().equals(book) && order.get("paid").getAsBoolean()) info.set(33, new com.google.gson.JsonPrimitive(1));
                return info;
            }
            case "/v3/wordbook/addword": {
                JsonArray row = bookWord(params.get("wordid").getAsString());
                if (row == null) return null;
                // the word book's own unit (-100) takes the word out
                if (params.get("unitid").getAsInt() == -100) wordBook.remove(row);
                else if (!wordBook.contains(row)) wordBook.add(row);
                return new JsonArray();
            }
            case "/v3/wordbook/getwordbook": {
                int page = params.get("pageindex").getAsInt(), size = params.get("pagesize").getAsInt();
                JsonArray rows = new JsonArray();
                for (int i = (page - 1) * size; i >= 0 && i < Math.min(page * size, wordBook.size()); i++) rows.add(wordBook.get(i));
                return array(page, size, wordBook.size(), rows.size(), rows);
            }
            case "/v3/userdata/submitword": {
                JsonObject result = new JsonObject();
                for (String key : new String[] {"readscore", "writescore", "ex1score", "ex2score"}) result.add(key, params.get(key));
                wordResults.put(params.get("wordid").getAsString(), result);
                return new JsonArray();
            }
            case "/v3/bookdata/wordlist3": {
                JsonArray rows = data.getAsJsonObject("wordlists").getAsJsonArray(params.get("unitid").getAsString());
                if (rows == null) return new JsonArray();
                rows = rows.deepCopy();
                for (JsonElement row : rows) {
                    JsonObject result = wordResults.get(row.getAsJsonArray().get(0).getAsString());
                    if (result == null) continue;
                    // scores (×10) and their levels 0-5 by the pages' own bands: the reading (0-100) in
                    // rounded fifths as the score reply has it, spelling and exercises (0-1000) at 30, 50, 60, 80, 90 %
                    String[] keys = {"readscore", "writescore", "ex1score", "ex2score"};
                    for (int i = 0; i < 4; i++) {
                        int score = result.get(keys[i]).getAsInt(), level = i == 0 ? (int) Math.round(score / 20.0) : 0;
                        for (int band : new int[] {300, 500, 600, 800, 900}) if (i > 0 && score >= band) level++;
                        row.getAsJsonArray().set(33 + 2 * i, new com.google.gson.JsonPrimitive(score));
                        row.getAsJsonArray().set(34 + 2 * i, new com.google.gson.JsonPrimitive(score < 0 ? -1 : level));
                    }
                }
                return rows;
            }
            case "/v3/bookdata/allunit": {
                JsonArray units = units(book).deepCopy();
                for (JsonElement unit : units) {
                    JsonArray words = data.getAsJsonObject("wordlists").getAsJsonArray(unit.getAsJsonObject().get("_id").getAsString());
                    int done = 0;
                    for (int i = 0; words != null && i < words.size(); i++) {
                        JsonObject result = wordResults.get(words.get(i).getAsJsonArray().get(0).getAsString());
                        // learnt: read and written, and each exercise it has done
                        if (result != null && result.get("readscore").getAsInt() > 2 && result.get("writescore").getAsInt() > 2
                                && (result.get("ex1score").getAsInt() == -1 || result.get("ex1score").getAsInt() > 2)
                                && (result.get("ex2score").getAsInt() == -1 || result.get("ex2score").getAsInt() > 2)) done++;
                    }
                    unit.getAsJsonObject().addProperty("donecount", done);
                }
                return units;
            }
            case "/v3/exerdata/exerlist": {
                JsonArray rows = new JsonArray(), bank = data.getAsJsonObject("exercises").getAsJsonArray(params.get("unitid").getAsString());
                for (int i = 0; bank != null && i < Math.min(bank.size(), params.get("count").getAsInt()); i++) rows.add(bank.get(i));
                return rows;
            }
            case "/v3/exerdata/exerinit": {
                JsonArray set = new JsonArray();
                for (int i = 0; i < params.get("size").getAsInt(); i++) set.add(exercise(params.get("item" + i).getAsString()).deepCopy());
                exerSets.put(params.get("unitid").getAsString(), set);
                return new JsonArray();
            }
            case "/v3/exerdata/submitexer": {
                JsonArray set = exerSets.get(params.get("unitid").getAsString());
                int index = params.get("exerindex").getAsInt();
                if (set == null || index >= set.size() || !set.get(index).getAsJsonArray().get(0).getAsString().equals(params.get("exerid").getAsString())) return null;
                JsonArray row = set.get(index).getAsJsonArray();
                while (row.size() > 11) row.remove(11);
                row.add(params.get("score5").getAsInt());
                row.add(params.get("score100").getAsInt());
                row.add(params.get("answer"));
                return new JsonArray();
            }
            case "/v3/exerdata/getlastexer":
                return exerSets.getOrDefault(params.get("unitid").getAsString(), new JsonArray());
            case "/v3/exerdata/submitexerunit":
                unitScores.put(params.get("unitid").getAsString(), array(params.get("unitid").getAsInt(), params.get("score").getAsInt(), params.get("rightrate").getAsString()));
                return new JsonArray();
            case "/v3/exerdata/unitscore": {
                JsonArray rows = new JsonArray(), units = units(book);
                for (int i = 0; i < units.size(); i++) {
                    JsonArray score = unitScores.get(units.get(i).getAsJsonObject().get("_id").getAsString());
                    if (score != null) rows.add(score);
                }
                return rows;
            }
            case "/v3/exerdata/addexercise": {
                JsonArray row = exercise(params.get("exerid").getAsString());
                if (row == null) return null;
                // the wrong-answer book's own unit (-400) takes the question out
                if (params.get("unitid").getAsInt() == -400) exerBook.remove(row);
                else if (!exerBook.contains(row)) exerBook.add(row);
                return new JsonArray();
            }
            case "/v3/exerdata/getexerbook":
                return exerBook;
            case "/v3/Lesson/findsong": {
                // the videos of the asked book's units
                JsonArray rows = new JsonArray(), units = units(book);
                String query = params.get("querystring").getAsString().toLowerCase(java.util.Locale.ROOT);
                for (int i = 0; i < units.size(); i++) {
                    JsonArray videos = data.getAsJsonObject("/v3/Lesson/videolist").getAsJsonObject("answers").getAsJsonArray(units.get(i).getAsJsonObject().get("_id").getAsString());
                    for (int j = 0; videos != null && j < videos.size(); j++)
                        if (!query.isEmpty() && videos.get(j).getAsJsonArray().get(1).getAsString().toLowerCase(java.util.Locale.ROOT).contains(query)) rows.add(videos.get(j));
                }
                return rows;
            }
            case "/v3/userdata/addvideo": {
                String id = params.get("videoid").getAsString();
                // the favourites' own unit (-200) takes the video out
                for (int i = favourites.size() - 1; i >= 0; i--)
                    if (favourites.get(i).getAsJsonArray().get(0).getAsString().equals(id)) favourites.remove(i);
                if (params.get("unitid").getAsInt() == -200) return new JsonArray();
                for (java.util.Map.Entry<String, JsonElement> unit : data.getAsJsonObject("/v3/Lesson/videolist").getAsJsonObject("answers").entrySet())
                    for (JsonElement row : unit.getValue().getAsJsonArray())
                        if (row.getAsJsonArray().get(0).getAsString().equals(id)) {
                            JsonArray favourite = new JsonArray();
                            for (int i = 0; i < 8; i++) favourite.add(row.getAsJsonArray().get(i));
                            favourite.add(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
                            favourites.add(favourite);
                            return new JsonArray();
                        }
                return null;
            }
            case "/v3/userdata/videobook":
                return array(0, 0, favourites.size(), 1, favourites);
            case "/v3/game/gamelink":
            case "/v3/game/gamecross": {
                JsonElement game = data.getAsJsonObject("games").getAsJsonObject(path.endsWith("link") ? "link" : "cross").get(params.get("unitid").getAsString());
                return game == null ? new JsonArray() : game;
            }
            case "/v3/game/gamelinkfinish":
                gameResults.put(params.get("gametype").getAsString() + ":" + params.get("unitid").getAsString(), array(params.get("times").getAsInt(), params.get("rate").getAsInt()));
                return new JsonArray();
            case "/v3/game/gameunit": {
                // [status (above 0 playable), unit id (0 the challenge), title, rate ×100, seconds or levels passed]
                String type = params.get("gametype").getAsString();
                JsonArray rows = new JsonArray(), units = units(book);
                JsonArray challenge = gameResults.getOrDefault(type + ":0", array(0, 0));
                rows.add(array(1, 0, "", challenge.get(1), challenge.get(0)));
                for (int i = 0; i < units.size(); i++) {
                    JsonObject unit = units.get(i).getAsJsonObject();
                    JsonArray result = gameResults.getOrDefault(type + ":" + unit.get("_id").getAsString(), array(0, 0));
                    rows.add(array(unit.get("is_word").getAsInt() == 1 ? 1 : 0, unit.get("_id"), unit.get("unitname"), result.get(1), result.get(0)));
                }
                return rows;
            }
            case "/v3/abdc/abdcwords": {
                // the flash cards: the data file's words of the chosen units ("abdcwords") at the chosen levels
                JsonArray rows = new JsonArray();
                java.util.List<String> levels = java.util.Arrays.asList(params.get("levels").getAsString().split(","));
                for (String unit : params.get("units").getAsString().split(",")) {
                    JsonArray words = data.getAsJsonObject("abdcwords").getAsJsonArray(unit);
                    for (int i = 0; words != null && i < words.size(); i++)
                        if (levels.contains(words.get(i).getAsJsonArray().get(11).getAsString())) rows.add(words.get(i));
                }
                return rows;
            }
            case "/v3/Ufiles/audioscore":
                return score(parts.get("AudioScore"), new String(parts.getOrDefault("FileText", new byte[0]), StandardCharsets.UTF_8));
            default:
                return null;
        }
    }

    /**
     * Speech score of a recording (16-bit mono WAV at 16 kHz) of the given text: the share of the
     * time the text takes to say (0.15 s plus 0.07 s a letter) that the recording is voiced, in
     * 20 ms frames louder than silence. Reply: [score 0.0-10.0, comment, level 0-5].
     */
    public static JsonArray score(byte[] wav, String text) {
        int voiced = 0;
        for (int frame = 44; wav != null && frame + 640 <= wav.length; frame += 640) {
            double sum = 0;
            for (int i = frame; i < frame + 640; i += 2) {
                int sample = (short) ((wav[i] & 0xff) | (wav[i + 1] << 8));
                sum += (double) sample * sample;
            }
            if (Math.sqrt(sum / 320) > 500) voiced++;
        }
        double score = Math.min(1.0, voiced * 0.02 / (0.15 + 0.07 * text.length())) * 10;
        int level = (int) Math.round(score / 2);
        String[] comments = {"请大声、清楚地读出来。", "请大声、清楚地读出来。", "还要多练习哦。", "不错，继续努力。", "很好！", "非常棒！"};
        return array(String.format(java.util.Locale.ROOT, "%.1f", score), comments[level], level);
    }

    /** The data file's units of a book ("allunit"), none for a book it does not hold. */
    public JsonArray units(String book) {
        JsonArray units = data.getAsJsonObject("/v3/bookdata/allunit").getAsJsonObject("answers").getAsJsonArray(book);
        return units == null ? new JsonArray() : units;
    }

    /** The word book's row of a word: the data file's "words" table, else made from the word's row in "wordlists", or null. */
    public JsonArray bookWord(String id) {
        if (data.getAsJsonObject("words").has(id)) return data.getAsJsonObject("words").getAsJsonArray(id);
        for (java.util.Map.Entry<String, JsonElement> unit : data.getAsJsonObject("wordlists").entrySet())
            for (JsonElement element : unit.getValue().getAsJsonArray()) {
                JsonArray row = element.getAsJsonArray();
                if (!row.get(0).getAsString().equals(id)) continue;
                // "n. 书包": the part of speech, then the meaning
                String meaning = row.get(2).getAsString();
                int cut = meaning.contains(". ") ? meaning.indexOf(". ") + 2 : 0;
                return array(row.get(0), 0, row.get(1), meaning.substring(cut), meaning.substring(0, cut), row.get(4), row.get(5),
                        "", "", "", "", row.get(10), row.get(11), "", "", row.get(10), row.get(3));
            }
        return null;
    }

    /** The question row of the data file's "exercises" table with the given id, or null. */
    public JsonArray exercise(String id) {
        for (java.util.Map.Entry<String, JsonElement> unit : data.getAsJsonObject("exercises").entrySet())
            for (JsonElement row : unit.getValue().getAsJsonArray())
                if (row.getAsJsonArray().get(0).getAsString().equals(id)) return row.getAsJsonArray();
        return null;
    }

    /** The named parts of a multipart request (none for another body). */
    public static java.util.Map<String, byte[]> parts(byte[] raw, String contentType) {
        java.util.Map<String, byte[]> parts = new java.util.HashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) return parts;
        String all = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + contentType.substring(contentType.indexOf("boundary=") + 9))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd) continue;
            parts.put(name.group(1), part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    /** A new unpaid order for the book, of the given pay type (0 WeChat, 1 Alipay, 2 WeChat QR, 3 Alipay QR). */
    public JsonObject order(String book, JsonObject params, int payType) {
        JsonObject order = new JsonObject();
        order.addProperty("tradeno", "T" + System.nanoTime());
        order.addProperty("bookid", Integer.parseInt(book));
        order.addProperty("price", params.has("saleprice") ? params.get("saleprice").getAsInt() : 0);
        order.addProperty("paytype", payType);
        order.addProperty("time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        order.addProperty("paid", false);
        orders.put(order.get("tradeno").getAsString(), order);
        return order;
    }

    /** For tests only: the order is paid. */
    public synchronized void markPaid(String tradeNo) {
        orders.get(tradeNo).addProperty("paid", true);
    }

    public static JsonArray array(Object... values) {
        return new Gson().toJsonTree(values).getAsJsonArray();
    }

    /** Placeholder media files, from stubs/data/media. */
    public void media(HttpExchange exchange) throws IOException {
        java.nio.file.Path file = Paths.get(dataDir, "media", Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
        byte[] bytes = Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
        exchange.sendResponseHeaders(bytes.length > 0 ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new BackendServer(Integer.parseInt(args[0]), args[1]);
    }
}

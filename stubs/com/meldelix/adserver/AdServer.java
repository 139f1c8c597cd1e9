/*
 * Stand-in for the Meldelix ad server (the backend behind ApiCall's DEFAULT_URL): a small HTTP server on loopback that
 * answers the seven calls the SDK makes (auth/registerDevice, auth/issueToken, optimize/v3/assignments and
 * adEngine[-staging]/selectAds, report, completeActivity, rewardedAdComplete) from the inventory file beside it
 * (inventory.json: experiments, and slots with their line items and creatives; a game's own experiments and slots, under
 * "apps" by the calls' App-Id, stand in for the default ones of the same name). A slot's "clientStorage" is sent as the
 * answer's client storage update. It registers devices, issues tokens and refuses calls without one it issued, hands out
 * reward claims and grants only those, each once, leaves out for a user the line items whose impressionCap that user's
 * reported impressions have reached, and records what it receives (calls with the last body of each, slots asked for,
 * events) for tests to read. It also draws the images its creatives point at
 * (GET creatives/<w>x<h>.png). Plain JDK + Jackson, so main() runs on a plain JVM.
 *
 * Point the SDK at it with ApiCall.setDefaultURL(server.getBaseUrl()).
 */
package com.meldelix.adserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class AdServer {

    /** The inventory beside this file, relative to the project root (the working directory of mvn and the start). */
    public static final String DEFAULT_INVENTORY = "stubs/com/meldelix/adserver/inventory.json";

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String UNFULFILLED_NO_SUCH_SLOT = "1000000000000000000000000000000000000000";
    private static final int ERROR_UNKNOWN_CLAIM = 40961; // 40961-40964: the SDK does not retry
    private static final int ERROR_REWARD_CLAIMED = 40964;
    private static final Pattern IMAGE_PATH = Pattern.compile("creatives/(\\d{1,4})x(\\d{1,4})\\.png");

    private final HttpServer mServer;
    private final JsonNode mInventory;
    private final AtomicLong mNextUserId = new AtomicLong(10000001);
    private final Map<String, String> mUserIdsByPassword = new ConcurrentHashMap<>();
    private final Map<String, String> mZidsByToken = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> mClaims = new ConcurrentHashMap<>(); // claim -> {signature, reward}
    private final Set<String> mGrantedClaims = ConcurrentHashMap.newKeySet();
    private final List<String> mCalls = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> mRequestedSlots = Collections.synchronizedList(new ArrayList<String>());
    private final List<JsonNode> mEvents = Collections.synchronizedList(new ArrayList<JsonNode>());
    private final Map<String, Integer> mImpressions = new ConcurrentHashMap<>(); // "zid:lineItemId" -> impressions
    private final Map<String, JsonNode> mLastBodies = new ConcurrentHashMap<>();
    private volatile long mTokenLifetimeSeconds = 24 * 3600;

    /** A server on 127.0.0.1:port (0 = a free port) with the default inventory; call start(). */
    public AdServer(int port) throws IOException {
        this(port, Paths.get(DEFAULT_INVENTORY));
    }

    public AdServer(int port, Path inventory) throws IOException {
        mInventory = JSON.readTree(inventory.toFile());
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    public AdServer start() {
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** "http://127.0.0.1:port/", the value for ApiCall.setDefaultURL. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** How long the tokens issued from now on last; a negative time issues tokens that have already expired. */
    public void setTokenLifetimeSeconds(long seconds) {
        mTokenLifetimeSeconds = seconds;
    }

    /** Paths of the calls received, in order, e.g. "auth/registerDevice", "adEngine/selectAds". */
    public List<String> getCalls() {
        synchronized (mCalls) { return new ArrayList<>(mCalls); }
    }

    /** The slot names asked of adEngine/selectAds, in order. */
    public List<String> getRequestedSlots() {
        synchronized (mRequestedSlots) { return new ArrayList<>(mRequestedSlots); }
    }

    /** Every event received by adEngine/report, as sent (each has at least "type" and "timestamp"). */
    public List<JsonNode> getEvents() {
        synchronized (mEvents) { return new ArrayList<>(mEvents); }
    }

    /** The body of the last call received on the path (e.g. "adEngine/selectAds"), or null. */
    public JsonNode getLastRequest(String path) {
        return mLastBodies.get(path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                Matcher image = IMAGE_PATH.matcher(path);
                if (image.matches()) {
                    send(exchange, 200, "image/png", png(Integer.parseInt(image.group(1)), Integer.parseInt(image.group(2))));
                } else {
                    send(exchange, 404, "text/plain", new byte[0]);
                }
                return;
            }
            JsonNode body = JSON.readTree(exchange.getRequestBody());
            body = body == null ? JSON.createObjectNode() : body;
            mLastBodies.put(path, body);
            mCalls.add(path);
            JsonNode app = mInventory.path("apps").path(String.valueOf(exchange.getRequestHeaders().getFirst("App-Id")));
            ObjectNode answer = answer(path, body, exchange.getRequestHeaders().getFirst("Authorization"), app);
            send(exchange, 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(answer));
        } catch (Exception e) {
            send(exchange, 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(error(500, "Bad request: " + e)));
        }
    }

    private ObjectNode answer(String path, JsonNode body, String token, JsonNode app) {
        if (path.equals("auth/registerDevice")) {
            return registerDevice(body.path("password").asText());
        }
        if (path.equals("auth/issueToken")) {
            return issueToken(body.path("appId").asText(), body.path("userId").asText(), body.path("password").asText());
        }
        if (token == null || !mZidsByToken.containsKey(token)) {
            return error(401, "Unknown or missing token");
        }
        if (path.equals("optimize/v3/assignments")) {
            return assignments(body.path("assignments"), app);
        }
        String[] parts = path.split("/");
        if (parts.length == 2 && (parts[0].equals("adEngine") || parts[0].equals("adEngine-staging"))) {
            switch (parts[1]) {
                case "selectAds":
                    return selectAds(body.path("adSlotNames"), body.path("context").path("requestId").asText(null),
                                     mZidsByToken.get(token), app);
                case "report":
                    for (JsonNode event : body.path("events")) {
                        mEvents.add(event);
                        if (event.path("type").asText().equals("impression")) {
                            mImpressions.merge(mZidsByToken.get(token) + ":" + event.path("lineItemId").asText(), 1,
                                               Integer::sum);
                        }
                    }
                    return JSON.createObjectNode();
                case "completeActivity":
                    return completeActivity(body.path("activityPayload"));
                case "rewardedAdComplete":
                    return JSON.createObjectNode();
                default:
                    break;
            }
        }
        return error(404, "Unknown call " + path);
    }

    /** One user id per device password. */
    private ObjectNode registerDevice(String password) {
        if (password.isEmpty()) {
            return error(400, "password is required");
        }
        String userId = mUserIdsByPassword.computeIfAbsent(password, p -> String.valueOf(mNextUserId.getAndIncrement()));
        return JSON.createObjectNode().put("userId", userId);
    }

    /** A token for a registered user on the device it registered with; the user id doubles as the zid. */
    private ObjectNode issueToken(String appId, String userId, String password) {
        if (appId.isEmpty() || userId.isEmpty() || !userId.equals(mUserIdsByPassword.get(password))) {
            return error(403, "Unknown user or device");
        }
        String token = UUID.randomUUID().toString();
        mZidsByToken.put(token, userId);
        return JSON.createObjectNode().put("zid", userId).put("token", token)
                   .put("expires", System.currentTimeMillis() / 1000 + mTokenLifetimeSeconds);
    }

    /** The requested experiments the inventory has for the app (all of them when none is named). */
    private ObjectNode assignments(JsonNode requested, JsonNode app) {
        ObjectNode answer = JSON.createObjectNode();
        ArrayNode data = answer.putArray("data");
        ObjectNode experiments = ((ObjectNode) mInventory.path("experiments")).deepCopy();
        if (app.path("experiments").isObject()) {
            experiments.setAll((ObjectNode) app.get("experiments"));
        }
        Iterator<String> names = experiments.fieldNames();
        while (names.hasNext()) {
            String name = names.next();
            boolean wanted = requested.size() == 0;
            for (JsonNode assignment : requested) {
                wanted |= name.equals(assignment.path("experiment").asText());
            }
            if (wanted) {
                data.addObject().put("experiment", name).setAll((ObjectNode) experiments.get(name).deepCopy());
            }
        }
        return answer;
    }

    /**
     * The requested slots the inventory has for the app, each line item with a fresh impressionId, less those whose
     * impressionCap the user has reached, and their client storage updates; an error for the others.
     */
    private ObjectNode selectAds(JsonNode slotNames, String requestId, String zid, JsonNode app) {
        ObjectNode answer = JSON.createObjectNode().put("requestId", requestId);
        ArrayNode slots = answer.putArray("adSlots");
        ArrayNode errors = JSON.createArrayNode();
        for (JsonNode slotName : slotNames) {
            mRequestedSlots.add(slotName.asText());
            JsonNode slot = findSlot(app.path("slots"), slotName.asText());
            if (slot == null) {
                slot = findSlot(mInventory.path("slots"), slotName.asText());
            }
            if (slot == null) {
                errors.addObject().put("adSlotName", slotName.asText())
                      .put("description", "No ad slot named " + slotName.asText())
                      .put("unfulfilledCause", UNFULFILLED_NO_SUCH_SLOT);
                continue;
            }
            ObjectNode answered = (ObjectNode) fill(slot.deepCopy());
            JsonNode clientStorage = answered.remove("clientStorage");
            if (clientStorage != null) {
                answer.set("clientStorage", clientStorage);
            }
            Iterator<JsonNode> lineItems = answered.path("lineItems").elements();
            while (lineItems.hasNext()) {
                ObjectNode lineItem = (ObjectNode) lineItems.next();
                int cap = lineItem.path("impressionCap").asInt(0);
                if (cap > 0 && mImpressions.getOrDefault(zid + ":" + lineItem.path("id").asText(), 0) >= cap) {
                    lineItems.remove();
                } else {
                    lineItem.put("impressionId", UUID.randomUUID().toString());
                }
            }
            if (answered.hasNonNull("w2eRewardClaim")) {
                String claim = answered.get("w2eRewardClaim").asText() + "." + UUID.randomUUID();
                String signature = UUID.randomUUID().toString();
                ObjectNode issued = JSON.createObjectNode().put("signature", signature);
                issued.set("reward", answered.path("w2eRewards").path(0));
                mClaims.put(claim, issued);
                answered.put("w2eRewardClaim", claim).put("w2eRewardClaimSignature", signature);
            }
            slots.add(answered);
        }
        if (errors.size() > 0) {
            answer.set("errors", errors);
        }
        return answer;
    }

    /** The reward of a claim this server issued, with its signature, granted once; an error for any other. */
    private ObjectNode completeActivity(JsonNode payload) {
        String claim = payload.path("w2eRewardClaim").asText();
        ObjectNode issued = mClaims.get(claim);
        if (issued == null || !issued.path("signature").asText().equals(payload.path("w2eRewardClaimSignature").asText())) {
            return refusal(ERROR_UNKNOWN_CLAIM, "Unknown reward claim");
        }
        if (!mGrantedClaims.add(claim)) {
            return refusal(ERROR_REWARD_CLAIMED, "Reward already claimed");
        }
        ObjectNode answer = JSON.createObjectNode();
        answer.set("reward", issued.get("reward").deepCopy());
        return answer;
    }

    private static JsonNode findSlot(JsonNode slots, String name) {
        for (JsonNode slot : slots) {
            if (name.equals(slot.path("name").asText())) {
                return slot;
            }
        }
        return null;
    }

    /** Replaces {{baseUrl}} in every text, and sends a "payload" given as an object as its JSON text. */
    private JsonNode fill(JsonNode node) {
        if (node.isObject()) {
            ObjectNode object = (ObjectNode) node;
            List<String> names = new ArrayList<>();
            object.fieldNames().forEachRemaining(names::add);
            for (String name : names) {
                JsonNode value = fill(object.get(name));
                object.set(name, name.equals("payload") && value.isObject() ? JSON.getNodeFactory().textNode(value.toString()) : value);
            }
        } else if (node.isArray()) {
            for (int i = 0; i < node.size(); i++) {
                ((ArrayNode) node).set(i, fill(node.get(i)));
            }
        } else if (node.isTextual() && node.asText().contains("{{baseUrl}}")) {
            return JSON.getNodeFactory().textNode(node.asText().replace("{{baseUrl}}", getBaseUrl()));
        }
        return node;
    }

    /** A refused reward claim, final: the SDK is told not to retry it. */
    private static ObjectNode refusal(int code, String description) {
        ObjectNode answer = error(code, description);
        ((ObjectNode) answer.path("errors").path(0)).put("shouldRetry", false).put("shouldRetryEnabled", true);
        return answer;
    }

    private static ObjectNode error(int code, String description) {
        ObjectNode answer = JSON.createObjectNode();
        answer.putArray("errors").addObject().put("code", code).put("description", description);
        return answer;
    }

    /** A plain coloured image of the asked size, for the image creatives' URLs. */
    private static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                boolean border = x < 2 || y < 2 || x >= image.getWidth() - 2 || y >= image.getHeight() - 2;
                image.setRGB(x, y, border ? Color.WHITE.getRGB() : 0x1565C0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Usage: AdServer [port (default 0 = a free one)] [inventory file (default DEFAULT_INVENTORY)]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path inventory = Paths.get(args.length > 1 ? args[1] : DEFAULT_INVENTORY);
        AdServer server = new AdServer(port, inventory).start();
        System.out.println("Ad server stand-in at " + server.getBaseUrl() + " (inventory " + inventory + ")");
        System.out.println("Point the SDK at it with ApiCall.setDefaultURL(\"" + server.getBaseUrl() + "\")");
    }
}

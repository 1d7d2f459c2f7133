/*
 * Stand-in for the app's backend (https://api.server.example), which can't be had. It keeps one
 * user's state in memory and applies the withdrawal, sign-in, ad reward, pay-to-double and video
 * trial rules to it. Replies are {"code":0,"message":"","data":{...}}; a refusal has a nonzero code,
 * a message and optional details. Run alone: java stubs/ApiServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ApiServer {

    private static final BigDecimal DOUBLE_PRICE = BigDecimal.ONE;
    private static final String SIGN_KEY = "stand-in-order-key";

    private final String uuid = "u10001";
    private final String nickname = "快乐玩家";
    private boolean hasWechat = true;
    public int point = 12000;
    private BigDecimal cash = new BigDecimal("12.5");
    private int signInDays = 1;
    private boolean signedToday = false;
    private int eliminateC = 3;
    private int adsLeft = 3;
    private final List<Map<String, Object>> coinItems = new ArrayList<>();
    private final List<Map<String, Object>> cashItems = new ArrayList<>();
    private final List<Map<String, Object>> records = new ArrayList<>();
    private final Set<String> adTickets = new HashSet<>();
    private final Map<Integer, String> trialTickets = new HashMap<>();
    private final Set<Integer> trialsDone = new HashSet<>();
    private String pendingOrder;
    private boolean doubledToday = false;

    public ApiServer() {
        coinItems.add(item("0.3", 1, null, null, "jinbi", 3000, 0));
        coinItems.add(item("1", 3, 2, null, "jinbi", 10000, 0));
        coinItems.add(item("5", 0, null, null, "jinbi", 50000, 0));
        cashItems.add(item("0.3", 2, null, null, "jinbi", 0, 0));
        cashItems.add(item("1", 5, null, null, "qiandao", 3, 0));
        cashItems.add(item("2", 0, null, null, "eliminate", 10, 0));
        cashItems.add(item("5", 4, null, "最高", null, 0, 30));
        cashItems.add(item("10", 0, null, null, null, 0, 31));
    }

    public static void main(String[] args) throws Exception {
        System.out.println("ApiServer on port " + new ApiServer().start(Integer.parseInt(args[0])));
    }

    /**
     * Starts serving on 127.0.0.1 and returns the port (0 picks a free one).
     */
    public int start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            Map<String, Object> reply;
            synchronized (this) {
                try {
                    reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params);
                } catch (RuntimeException ex) {
                    reply = error(40000, "参数错误", null);
                }
            }
            byte[] body = json(reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    private Map<String, Object> route(String method, String path, Map<String, String> p) {
        switch (path) {
            case "/api/v3/user/info":
                return ok(map("uuid", uuid, "nickname", nickname, "avatar", "", "has_wechat", hasWechat ? 1 : 0,
                        "cash_balance", cash, "point", point, "balance", BigDecimal.valueOf(point, 4)));
            case "/api/v3/cash/union":
                return "POST".equals(method) ? withdraw(Integer.parseInt(p.get("pos")), new BigDecimal(p.get("amount")), "1".equals(p.get("ban")))
                        : ok(map("has_wechat", hasWechat ? 1 : 0, "nickname", nickname, "avatar", "",
                        "caref_tip", "提现将直接打款到绑定的微信钱包", "sign_in_days", signInDays, "sign_in_status", signedToday ? 1 : 0,
                        "eliminate_c", eliminateC, "point", point, "cash_balance", cash,
                        "items_1", visible(coinItems), "items_2", visible(cashItems)));
            case "/api/v2/cash/exchange/state":
                Map<String, Object> newest = records.isEmpty() ? map("state", 0) : records.get(0);
                if (Integer.valueOf(1).equals(newest.get("state"))) {
                    newest.put("state", 3);
                }
                return ok(map("state", newest.get("state")));
            case "/api/v3/cash/record":
                return ok(map("list", records));
            case "/api/v3/sign/in":
                if (signedToday) {
                    return error(40307, "今日已签到", null);
                }
                signedToday = true;
                signInDays++;
                return ok(map("sign_in_days", signInDays));
            case "/api/v3/speed/index":
                if (adsLeft <= 0) {
                    return error(40355, "今日视频次数已用完", null);
                }
                String ticket = "ad-" + UUID.randomUUID();
                adTickets.add(ticket);
                return ok(map("ticket", ticket));
            case "/api/v3/ad/reward":
                if (!adTickets.remove(p.get("ticket"))) {
                    return error(40356, "奖励凭证无效", null);
                }
                adsLeft--;
                point += 1000;
                cash = cash.add(new BigDecimal("0.1"));
                return ok(map("reward", 1000, "redbag", new BigDecimal("0.1")));
            case "/api/v3/cash/double/index":
                return ok(map("is_show", records.isEmpty() ? 0 : 1, "amount", DOUBLE_PRICE,
                        "amount1", records.isEmpty() ? BigDecimal.ZERO : records.get(0).get("amount"), "status", doubledToday ? 1 : 0));
            case "/api/v3/cash/double/click":
                pendingOrder = "DB" + System.currentTimeMillis() + records.size();
                String order = "out_trade_no=" + pendingOrder + "&total_amount=" + DOUBLE_PRICE + "&subject=提现翻倍";
                return ok(map("order", order + "&sign=" + sha256(order + "&key=" + SIGN_KEY)));
            case "/api/v3/cash/double/done":
                if (pendingOrder == null || records.isEmpty()) {
                    return error(40370, "没有待完成的订单", null);
                }
                pendingOrder = null;
                doubledToday = true;
                return ok(map("amount", record((BigDecimal) records.get(0).get("amount"), 1).get("amount"), "status", 1));
            case "/api/v3/videodown/dialog_for_tixian":
                return ok(map("vdown_id", !trialsDone.contains(30) ? 30 : !trialsDone.contains(31) ? 31 : 0));
            case "/api/v3/videodown3/start":
                String trialTicket = "vd-" + UUID.randomUUID();
                trialTickets.put(Integer.parseInt(p.get("id")), trialTicket);
                return ok(map("ticket", trialTicket));
            case "/api/v3/videodown3/index":
                int id = Integer.parseInt(p.get("id"));
                return "3".equals(p.get("type")) ? trialReport(id, p.get("ticket"), p.get("t"))
                        : ok(map("amount", id == 30 ? new BigDecimal("0.2") : new BigDecimal("0.5")));
            default:
                return error(40400, "接口不存在", null);
        }
    }

    private Map<String, Object> withdraw(int pos, BigDecimal amount, boolean ban) {
        Map<String, Object> item = null;
        for (Map<String, Object> candidate : pos == 1 ? coinItems : cashItems) {
            if (((BigDecimal) candidate.get("jine")).compareTo(amount) == 0) {
                item = candidate;
            }
        }
        if (!hasWechat || item == null || Integer.valueOf(0).equals(item.get("num"))) {
            return error(40306, !hasWechat ? "请先绑定微信" : item == null ? "提现金额不存在" : "今日提现次数已用完", map("title", "温馨提示"));
        }
        int cond = (int) item.get("cond");
        BigDecimal paid = amount;
        if (pos == 1) {
            if (point < cond) {
                return error(40354, "金币不足，还差" + (cond - point) + "金币", map("count", adsLeft, "title", "金币不足"));
            }
            point -= cond;
        } else {
            Object condType = item.get("cond_type");
            if ("qiandao".equals(condType) && (signInDays < cond || !signedToday)) {
                return error(40305, "连续签到" + cond + "天并完成今日签到即可提现", map("title", "签到提现"));
            }
            if ("eliminate".equals(condType) && eliminateC < cond) {
                return error(40361, "过" + cond + "关游戏即可提现，还差" + (cond - eliminateC) + "关", map("title", "闯关提现"));
            }
            int vdown = (int) item.get("vdown");
            if (vdown == 30 && !trialsDone.contains(30)) {
                if (!ban) {
                    return error(40362, "完成视频试玩任务可全额提现", map("vdown_id", 30, "money", amount.divide(BigDecimal.valueOf(2))));
                }
                paid = amount.divide(BigDecimal.valueOf(2));
            }
            if (vdown == 31 && !trialsDone.contains(31)) {
                return error(40360, "完成视频试玩任务即可提现", map("title", "视频试玩", "vdown_id", 31));
            }
            if (cash.compareTo(paid) < 0) {
                return error(40354, "红包余额不足", map("count", adsLeft, "title", "余额不足"));
            }
            cash = cash.subtract(paid);
        }
        if (item.get("num") != null) {
            item.put("num", (int) item.get("num") - 1);
        }
        Map<String, Object> record = record(paid, paid.compareTo(BigDecimal.ONE) < 0 ? 1 : 2);
        return ok(map("amount", paid, "status", record.get("state")));
    }

    /**
     * t is the trial time in milliseconds, two random digits, then the user's uuid.
     */
    private Map<String, Object> trialReport(int id, String ticket, String t) {
        if (ticket == null || !ticket.equals(trialTickets.get(id)) || t == null || !t.endsWith(uuid)) {
            return error(40380, "试玩凭证无效", null);
        }
        String digits = t.substring(0, t.length() - uuid.length());
        long millis = Long.parseLong(digits.substring(0, digits.length() - 2));
        if (millis < 60000) {
            return ok(map("time", Math.max(millis, 0) / 1000));
        }
        trialTickets.remove(id);
        trialsDone.add(id);
        if (id == 30) {
            point += 2000;
            cash = cash.add(new BigDecimal("0.2"));
            return ok(map("amount", "0", "coin", 2000, "redbag", new BigDecimal("0.2")));
        }
        BigDecimal amount = new BigDecimal("0.5");
        return ok(map("amount", amount, "status", record(amount, 1).get("state")));
    }

    private Map<String, Object> record(BigDecimal amount, int state) {
        Map<String, Object> record = map("amount", amount, "time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "state", state);
        records.add(0, record);
        return record;
    }

    private static Map<String, Object> item(String jine, int badge, Integer num, String tip, String condType, int cond, int vdown) {
        return map("jine", new BigDecimal(jine), "badge", badge, "num", num, "tip", tip, "cond_type", condType, "cond", cond, "vdown", vdown);
    }

    //列表项去掉空值与内部字段
    private static List<Map<String, Object>> visible(List<Map<String, Object>> items) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> item : items) {
            Map<String, Object> copy = new LinkedHashMap<>(item);
            copy.remove("vdown");
            copy.values().removeIf(v -> v == null);
            list.add(copy);
        }
        return list;
    }

    private static Map<String, Object> ok(Map<String, Object> data) {
        return map("code", 0, "message", "", "data", data);
    }

    private static Map<String, Object> error(int code, String message, Map<String, Object> details) {
        Map<String, Object> reply = map("code", code, "message", message);
        if (details != null) {
            reply.put("details", details);
        }
        return reply;
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (List<?>) value) {
                sb.append(sb.length() > 1 ? "," : "").append(json(o));
            }
            return sb.append(']').toString();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value == null || value instanceof Number) {
            return String.valueOf(value);
        }
        return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}

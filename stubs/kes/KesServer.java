/*
 * Stand-in for the KES chat backend, which can't be had: a small working replacement that the chat
 * SDK (com.fenvevel) talks to. JDK only, state in memory (lost on restart), loopback only.
 * Run: java stubs/kes/KesServer.java [port]   (default 8087, binds 127.0.0.1)
 *
 * Requests are form-encoded (query string or body), answers are JSON. An error answers with its
 * code as HTTP status and {"code": c, "error": "text"}: 400 a missing or bad field, 401 an unknown
 * token or wrong credentials, 402 no credit left for a question, 404 not found, 409 e-mail taken.
 *
 * POST /login/anonymous                          -> user with "token" (a new anonymous account)
 * POST /login/email      email, password         -> user with "token"
 * POST /register/email   email, password, first_name, last_name, user_name -> user with "token"
 * POST /login/facebook   token, uid              -> user with "token" (account per uid)
 * POST /login/twitter    token, secret, uid      -> user with "token" (account per uid)
 * POST /logout           token
 * GET  /user             token                   -> user
 * GET  /tags             token                   -> {"tags": [...]}
 * POST /tags             token, then per tag: classification_id, tag_value, tag_id -> {"tags": [...]}
 * POST /password/change  api_id (the token), email, password, newpassword
 * POST /password/reset   email                   (sets a new password, printed on stdout)
 * POST /credits          token, order_id, product_id, count -> user (count added once per order_id)
 * GET  /questions        token, max_id?, limit?  -> {"questions": [...]} newest first, id <= max_id
 * POST /questions        token, message, ...     -> {"question": q, "user": u} (costs one credit)
 * POST /questions/delete token, id
 * POST /questions/read   token, id               -> {"user": u} (the answer is read)
 * GET  /questions/suggested token                -> {"questions": ["...", ...]}
 * POST /operator/answer  question_id, text       -> {"question": q} (the talent answers)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.UUID;

public class KesServer {

    static class KesError extends RuntimeException {
        final int code;

        KesError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class Account {
        final int id;
        String email, password, firstName = "", lastName = "", userName = "";
        int balance, questionCount;
        final TreeMap<Integer, Map<String, Object>> tags = new TreeMap<>(); // by classification_id

        Account(int id) {
            this.id = id;
        }
    }

    static class Question {
        final int id;
        final Account owner;
        final Map<String, Object> fields = new LinkedHashMap<>();
        final List<Object> responses = new ArrayList<>();
        boolean read = true;

        Question(int id, Account owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    static final String[] SUGGESTED = {"What is your favourite sticker?", "Where do you get your ideas?",
            "What are you working on now?"};

    static int lastID = 0;
    static final Map<String, Account> byToken = new HashMap<>();
    static final Map<String, Account> byLogin = new HashMap<>(); // "email:", "facebook:", "twitter:" + key
    static final TreeMap<Integer, Question> questions = new TreeMap<>();
    static final Set<String> orders = new HashSet<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8087;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 200;
                Object answer;
                try {
                    answer = route(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(), params(exchange));
                } catch (KesError e) {
                    status = e.code;
                    answer = obj("code", e.code, "error", e.getMessage());
                }
                byte[] body = json(answer).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        System.out.println("KES stand-in on http://127.0.0.1:" + port + "/");
    }

    static Object route(String request, Map<String, List<String>> p) {
        switch (request) {
            case "POST /login/anonymous":
                return login(newAccount());
            case "POST /login/email": {
                Account a = byLogin.get("email:" + need(p, "email").toLowerCase());
                if (a == null || !a.password.equals(need(p, "password"))) throw new KesError(401, "Wrong e-mail or password");
                return login(a);
            }
            case "POST /register/email": {
                String email = need(p, "email"), password = need(p, "password");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new KesError(400, "Invalid e-mail address");
                if (password.length() < 6) throw new KesError(400, "The password needs at least 6 characters");
                if (byLogin.containsKey("email:" + email.toLowerCase())) throw new KesError(409, "This e-mail is already registered");
                Account a = newAccount();
                a.email = email;
                a.password = password;
                a.firstName = need(p, "first_name");
                a.lastName = need(p, "last_name");
                a.userName = need(p, "user_name");
                byLogin.put("email:" + email.toLowerCase(), a);
                return login(a);
            }
            case "POST /login/facebook":
                need(p, "token");
                return login(social("facebook:" + need(p, "uid")));
            case "POST /login/twitter":
                need(p, "token");
                need(p, "secret");
                return login(social("twitter:" + need(p, "uid")));
            case "POST /logout":
                byToken.remove(need(p, "token"));
                return obj();
            case "GET /user":
                return user(account(p));
            case "GET /tags":
                return obj("tags", account(p).tags.values());
            case "POST /tags": {
                Account a = account(p);
                List<String> ids = all(p, "classification_id"), values = all(p, "tag_value");
                if (ids.size() != values.size()) throw new KesError(400, "Each tag needs classification_id and tag_value");
                for (int i = 0; i < ids.size(); i++) {
                    int classification = number(ids.get(i));
                    Map<String, Object> tag = a.tags.get(classification);
                    if (tag == null) a.tags.put(classification, tag = obj("classification_id", classification, "tag_id", ++lastID));
                    tag.put("tag_value", values.get(i));
                }
                return obj("tags", a.tags.values());
            }
            case "POST /password/change": {
                Account a = byToken.get(need(p, "api_id"));
                if (a == null || a.password == null || !a.email.equalsIgnoreCase(need(p, "email"))
                        || !a.password.equals(need(p, "password"))) throw new KesError(401, "Wrong e-mail or password");
                a.password = need(p, "newpassword");
                return obj();
            }
            case "POST /password/reset": {
                Account a = byLogin.get("email:" + need(p, "email").toLowerCase());
                if (a == null) throw new KesError(404, "No account with this e-mail");
                a.password = UUID.randomUUID().toString().substring(0, 8);
                System.out.println("KES: new password for " + a.email + ": " + a.password);
                return obj();
            }
            case "POST /credits": {
                Account a = account(p);
                int count = number(need(p, "count"));
                need(p, "product_id");
                if (orders.add(need(p, "order_id"))) a.balance += count;
                return user(a);
            }
            case "GET /questions": {
                Account a = account(p);
                String max = one(p, "max_id"), limit = one(p, "limit");
                int left = limit == null ? 10 : number(limit);
                List<Object> page = new ArrayList<>();
                for (Question q : questions.headMap(max == null ? Integer.MAX_VALUE : number(max), true).descendingMap().values()) {
                    if (left == 0) break;
                    if (q.owner == a) {
                        page.add(question(q));
                        left--;
                    }
                }
                return obj("questions", page);
            }
            case "POST /questions": {
                Account a = account(p);
                String message = need(p, "message");
                if (a.balance < 1) throw new KesError(402, "Insufficient credit");
                a.balance--;
                a.questionCount++;
                Question q = new Question(++lastID, a);
                q.fields.put("message", message);
                for (String name : p.keySet()) {
                    if (!name.equals("token") && !name.equals("message")) q.fields.put(name, one(p, name));
                }
                questions.put(q.id, q);
                return obj("question", question(q), "user", user(a));
            }
            case "POST /questions/delete":
                questions.remove(own(p, "id").id);
                return obj();
            case "POST /questions/read": {
                Question q = own(p, "id");
                q.read = true;
                return obj("user", user(q.owner));
            }
            case "GET /questions/suggested":
                account(p);
                return obj("questions", List.of(SUGGESTED));
            case "POST /operator/answer": {
                Question q = questions.get(number(need(p, "question_id")));
                if (q == null) throw new KesError(404, "No such question");
                q.responses.add(obj("comment", need(p, "text")));
                q.read = false;
                return obj("question", question(q));
            }
        }
        throw new KesError(404, "No such endpoint: " + request);
    }

    static Account newAccount() {
        return new Account(++lastID);
    }

    static Account social(String login) {
        Account a = byLogin.get(login);
        if (a == null) byLogin.put(login, a = newAccount());
        return a;
    }

    static Map<String, Object> login(Account a) {
        String token = UUID.randomUUID().toString();
        byToken.put(token, a);
        Map<String, Object> user = user(a);
        user.put("token", token);
        return user;
    }

    static Account account(Map<String, List<String>> p) {
        Account a = byToken.get(need(p, "token"));
        if (a == null) throw new KesError(401, "Not logged in");
        return a;
    }

    /** The caller's own question named by the parameter. */
    static Question own(Map<String, List<String>> p, String name) {
        Account a = account(p);
        Question q = questions.get(number(need(p, name)));
        if (q == null || q.owner != a) throw new KesError(404, "No such question");
        return q;
    }

    static Map<String, Object> user(Account a) {
        int unread = 0;
        for (Question q : questions.values()) {
            if (q.owner == a && !q.read) unread++;
        }
        return obj("id", a.id, "email", a.email, "first_name", a.firstName, "last_name", a.lastName,
                "user_name", a.userName, "balance", a.balance, "unread_count", unread,
                "questionCount", a.questionCount, "extra_parameters", a.tags.values());
    }

    static Map<String, Object> question(Question q) {
        Map<String, Object> result = obj("id", q.id);
        result.putAll(q.fields);
        result.put("responses", q.responses);
        result.put("unread", !q.read);
        return result;
    }

    // Parameters //////////////////////////////////////////////////////////////////////////////////

    static Map<String, List<String>> params(HttpExchange exchange) throws IOException {
        Map<String, List<String>> result = new LinkedHashMap<>();
        InputStream in = exchange.getRequestBody();
        String query = exchange.getRequestURI().getRawQuery();
        for (String form : new String[]{query == null ? "" : query, new String(in.readAllBytes(), StandardCharsets.UTF_8)}) {
            for (String pair : form.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                if (!result.containsKey(name)) result.put(name, new ArrayList<String>());
                result.get(name).add(value);
            }
        }
        return result;
    }

    static List<String> all(Map<String, List<String>> p, String name) {
        return p.getOrDefault(name, List.of());
    }

    static String one(Map<String, List<String>> p, String name) {
        List<String> values = all(p, name);
        return values.isEmpty() ? null : values.get(0);
    }

    static String need(Map<String, List<String>> p, String name) {
        String value = one(p, name);
        if (value == null || value.trim().isEmpty()) throw new KesError(400, "Missing " + name);
        return value;
    }

    static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new KesError(400, "Not a number: " + value);
        }
    }

    // JSON out ////////////////////////////////////////////////////////////////////////////////////

    /** An object from name, value pairs; null values are left out. */
    static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) result.put((String) pairs[i], pairs[i + 1]);
        }
        return result;
    }

    static String json(Object value) {
        if (value == null) return "null";
        if (value instanceof Number || value instanceof Boolean) return value.toString();
        if (value instanceof Map) {
            StringJoiner joiner = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (e.getValue() != null) joiner.add(json(e.getKey()) + ":" + json(e.getValue()));
            }
            return joiner.toString();
        }
        if (value instanceof Collection) {
            StringJoiner joiner = new StringJoiner(",", "[", "]");
            for (Object item : (Collection<?>) value) joiner.add(json(item));
            return joiner.toString();
        }
        StringBuilder s = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            if (c == '"' || c == '\\') s.append('\\').append(c);
            else if (c < 0x20) s.append(String.format("\\u%04x", (int) c));
            else s.append(c);
        }
        return s.append('"').toString();
    }
}

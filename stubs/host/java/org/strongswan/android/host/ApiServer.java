/*
 * Stand-in for the VPN provider's API server, which can't be had here. An HTTPS server on loopback
 * that serves under /api/ every call RetrofitHelper makes, computing each answer from the request
 * and its own in-memory accounts and tokens. Servers, the promo account and the countries of
 * addresses come from stubs/api/data.json. Billing answers unpaid: only a test's own call on this
 * class grants a subscription or sets a balance.
 */
package org.strongswan.android.host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class ApiServer {

    private static final String TRUST_PASSWORD = "changeit";

    static class Account {
        final String email;
        final String password;
        double balance;
        final List<JsonObject> subscriptions = new ArrayList<>();
        /** The double VPN chain as server ids: entry, exit. */
        String[] chain;

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final HttpsServer server;
    /** The calls served since the last reset, by path under /api/. */
    private final Map<String, Integer> requests = new HashMap<>();

    /**
     * Starts the server on a free loopback port and makes this JVM trust its certificate through
     * the trust store setting, which the app's HTTPS client reads when it is built.
     */
    public ApiServer(File dataFile, File trustStore) throws IOException, GeneralSecurityException {
        try (Reader reader = new FileReader(dataFile)) {
            data = gson.fromJson(reader, JsonObject.class);
        }
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost")
                .build();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("api", certificate.certificate());
        try (OutputStream out = new FileOutputStream(trustStore)) {
            store.store(out, TRUST_PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(new HandshakeCertificates.Builder()
                .heldCertificate(certificate)
                .build()
                .sslContext()));
        server.createContext("/api/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The host and port the app's API URL names. */
    public String host() {
        return "localhost:" + server.getAddress().getPort();
    }

    /** Forgets every account and token, as a fresh server. */
    public synchronized void reset() {
        accounts.clear();
        tokens.clear();
        requests.clear();
    }

    /** How many calls of that path (under /api/) were served since the last reset; null for all. */
    public synchronized int requests(String path) {
        int count = 0;
        for (Map.Entry<String, Integer> entry : requests.entrySet()) {
            count += path == null || path.equals(entry.getKey()) ? entry.getValue() : 0;
        }
        return count;
    }

    /** Adds the account unless the email has one. */
    public synchronized void addAccount(String email, String password) {
        accounts.putIfAbsent(email, new Account(email, password));
    }

    /** A test's own call: grants a subscription that started today. */
    public synchronized void grantSubscription(String email, boolean isDouble, int days, int price) {
        Account account = accounts.get(email);
        JsonObject subscription = new JsonObject();
        subscription.addProperty("id", Integer.toString(account.subscriptions.size() + 1));
        subscription.addProperty("dateStart", LocalDate.now() + " 00:00:00");
        subscription.addProperty("dateExp", LocalDate.now().plusDays(days) + " 00:00:00");
        subscription.addProperty("isDouble", isDouble);
        subscription.addProperty("days", Integer.toString(days));
        subscription.addProperty("price", price);
        account.subscriptions.add(subscription);
    }

    /** A test's own call: the account's subscriptions end. */
    public synchronized void endSubscriptions(String email) {
        accounts.get(email).subscriptions.clear();
    }

    /** A test's own call: sets the account's balance. */
    public synchronized void setBalance(String email, double balance) {
        accounts.get(email).balance = balance;
    }

    /** Ends every session of the account, so its tokens answer 401. */
    public synchronized void revokeTokens(String email) {
        tokens.values().removeIf(account -> account.email.equals(email));
    }

    /** The stored chain of the account as server ids, or null. */
    public synchronized String[] chain(String email) {
        return accounts.get(email).chain;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        String remote = exchange.getRemoteAddress().getAddress().getHostAddress();
        int status = 200;
        String body;
        try {
            body = answer(path, form, remote);
        } catch (ApiError error) {
            status = error.status;
            JsonObject json = new JsonObject();
            json.addProperty("message", error.getMessage());
            body = json.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String answer(String path, Map<String, String> form, String remote) throws ApiError {
        requests.merge(path, 1, Integer::sum);
        switch (path) {
            case "register":
                return register(form.get("username"), form.get("password"));
            case "login":
                return login(form.get("username"), form.get("password"));
            case "recovery":
                if (!accounts.containsKey(form.get("username"))) {
                    throw new ApiError(404, "No account with this email");
                }
                return "";
            default:
                return withToken(path, account(form.get("token")), remote);
        }
    }

    private String withToken(String path, Account account, String remote) throws ApiError {
        JsonObject json = new JsonObject();
        switch (path) {
            case "servers":
                return data.get("servers").toString();
            case "subscriptions":
                return gson.toJson(account.subscriptions);
            case "promo/":
                return data.get("promo").toString();
            case "status":
                json.addProperty("balance", account.balance);
                return json.toString();
            case "ip/":
                JsonObject countries = data.getAsJsonObject("countries");
                json.addProperty("ip", remote);
                json.addProperty("country", countries.has(remote) ? countries.get(remote).getAsString() : "");
                return json.toString();
            case "double/get":
                JsonArray servers = data.getAsJsonArray("servers");
                JsonObject from = account.chain != null ? server(account.chain[0]) : servers.get(0).getAsJsonObject();
                JsonObject to = account.chain != null ? server(account.chain[1]) : servers.get(1).getAsJsonObject();
                json.addProperty("from", from.get("code").getAsString());
                json.addProperty("id_from", from.get("id").getAsString());
                json.addProperty("to", to.get("code").getAsString());
                json.addProperty("id_to", to.get("id").getAsString());
                return json.toString();
            default:
                String[] ids = path.split("/");
                if (ids.length == 3 && ids[0].equals("double")) {
                    return setChain(account, ids[1], ids[2]);
                }
                throw new ApiError(404, "Unknown call " + path);
        }
    }

    private String register(String email, String password) throws ApiError {
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            throw new ApiError(400, "Email and password are required");
        }
        if (accounts.containsKey(email)) {
            throw new ApiError(409, "This email is already registered");
        }
        addAccount(email, password);
        return token(accounts.get(email));
    }

    private String login(String email, String password) throws ApiError {
        Account account = accounts.get(email);
        if (account == null || !account.password.equals(password)) {
            throw new ApiError(401, "Wrong email or password");
        }
        return token(account);
    }

    private String token(Account account) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        JsonObject json = new JsonObject();
        json.addProperty("token", token);
        return json.toString();
    }

    private Account account(String token) throws ApiError {
        Account account = tokens.get(token);
        if (account == null) {
            throw new ApiError(401, "Your session has expired");
        }
        return account;
    }

    private String setChain(Account account, String entryId, String exitId) throws ApiError {
        boolean isDouble = false;
        for (JsonObject subscription : account.subscriptions) {
            isDouble |= subscription.get("isDouble").getAsBoolean();
        }
        if (!isDouble) {
            throw new ApiError(403, "A Double VPN subscription is needed");
        }
        if (server(entryId) == null || server(exitId) == null) {
            throw new ApiError(404, "Unknown server");
        }
        account.chain = new String[] {entryId, exitId};
        return "";
    }

    private JsonObject server(String id) {
        for (JsonElement server : data.getAsJsonArray("servers")) {
            if (server.getAsJsonObject().get("id").getAsString().equals(id)) {
                return server.getAsJsonObject();
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}

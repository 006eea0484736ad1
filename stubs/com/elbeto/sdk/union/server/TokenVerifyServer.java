/*
 * STAND-IN for the union server's token verification (a game's server, not rebuilt here).
 * A small HTTP server on 127.0.0.1 that answers the plug-in's form-encoded POST to /verify from
 * what it was sent: a user made from the userID and token, or a failure when the token is empty.
 */
package com.elbeto.sdk.union.server;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class TokenVerifyServer {
    private final HttpServer mServer;

    public TokenVerifyServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/verify", exchange -> {
            byte[] reply = verify(readForm(exchange.getRequestBody())).toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        mServer.start();
    }

    /** The address to set as USDK_VERIFY_URL. */
    public String getVerifyUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/verify";
    }

    public void stop() {
        mServer.stop(0);
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(in.readAllBytes(), "UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static JSONObject verify(Map<String, String> form) {
        JSONObject reply = new JSONObject();
        try {
            String token = form.get("token");
            String userID = form.get("userID");
            if (token == null || token.isEmpty()) {
                reply.put("success", false).put("msg", "token为空，验证失败");
            } else {
                reply.put("success", true).put("msg", "验证成功")
                        .put("userId", userID).put("userName", "selvovia_" + userID).put("token", token);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return reply;
    }
}

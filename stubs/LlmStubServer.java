/*
 * Stand-in for an OpenAI-style chat-completions server, for the tests and the example. Its answers
 * are computed from the request: after tool messages it answers with their contents; otherwise it
 * calls each offered function that the last message names, with that message's field=value pairs.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LlmStubServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = new JSONObject().put("choices", new JSONArray().put(new JSONObject().put("message", answer(request))))
                    .toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static JSONObject answer(JSONObject request) {
        JSONArray messages = request.getJSONArray("messages");
        JSONObject answer = new JSONObject().put("role", "assistant");
        List<String> results = new ArrayList<>();
        for (int i = messages.length() - 1; i >= 0 && messages.getJSONObject(i).optString("role").equals("tool"); i--) {
            results.add(0, messages.getJSONObject(i).getString("content"));
        }
        if (!results.isEmpty()) return answer.put("content", String.join("\n", results));
        String last = messages.getJSONObject(messages.length() - 1).getString("content");
        JSONArray names = new JSONArray();
        JSONArray calls = new JSONArray();
        for (Object tool : request.optJSONArray("tools", new JSONArray())) {
            JSONObject function = ((JSONObject) tool).getJSONObject("function");
            if (!last.contains(function.getString("name"))) continue;
            names.put(function.getString("name"));
            JSONObject properties = function.getJSONObject("parameters").optJSONObject("properties", new JSONObject());
            JSONObject arguments = new JSONObject();
            for (String word : last.split("\\s+")) {
                String[] pair = word.split("=", 2);
                if (pair.length == 2 && properties.has(pair[0])) arguments.put(pair[0], JSONObject.stringToValue(pair[1]));
            }
            calls.put(new JSONObject().put("id", "call" + calls.length()).put("type", "function")
                    .put("function", new JSONObject().put("name", function.getString("name")).put("arguments", arguments.toString())));
        }
        if (calls.isEmpty() || request.optString("tool_choice").equals("none")) return answer.put("content", names.toString());
        return answer.put("tool_calls", calls);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }
}

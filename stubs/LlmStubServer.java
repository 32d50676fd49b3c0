/* Stand-in for an OpenAI-style chat-completions server; its answers are computed from each request. */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LlmStubServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes()));
            // Answers 200 on every path and ignores the model and the Authorization header, unlike
            // the OpenAI API, which rejects a bad key with 401.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new JSONObject().append("choices", new JSONObject().put("message", answer(request))).toString().getBytes());
            exchange.close();
        });
        server.start();
        return server;
    }

    private static JSONObject answer(JSONObject request) {
        JSONArray messages = request.getJSONArray("messages");
        JSONObject answer = new JSONObject().put("role", "assistant");
        List<String> results = new ArrayList<>();
        for (int i = messages.length() - 1; messages.getJSONObject(i).getString("role").equals("tool"); i--) {
            results.add(0, messages.getJSONObject(i).getString("content"));
        }
        if (!results.isEmpty()) return answer.put("content", String.join("\n", results));
        String last = messages.getJSONObject(messages.length() - 1).getString("content");
        JSONArray names = new JSONArray();
        JSONArray calls = new JSONArray();
        for (Object tool : request.optJSONArray("tools", new JSONArray())) {
            JSONObject function = ((JSONObject) tool).getJSONObject("function");
            String name = function.getString("name");
            if (!last.contains(name)) continue;
            JSONObject arguments = new JSONObject();
            for (String word : last.split(" ")) {
                String[] pair = word.split("=", 2);
                if (pair.length == 2 && function.getJSONObject("parameters").getJSONObject("properties").has(pair[0])) {
                    arguments.put(pair[0], JSONObject.stringToValue(pair[1]));
                }
            }
            names.put(name);
            calls.put(new JSONObject().put("id", name).put("function", new JSONObject().put("name", name).put("arguments", arguments.toString())));
        }
        // With tool_choice none it answers with the matched names as content, where the real API
        // would return a plain text reply.
        if (calls.isEmpty() || request.optString("tool_choice").equals("none")) return answer.put("content", names.toString());
        return answer.put("tool_calls", calls);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }
}

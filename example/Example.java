/*
 * Calls the bridge in sequence from the command line. It loads tools from example/servers.json
 * resolved against the base URI in args[0], then registers one agent, demo, whose LLM URL comes
 * from example/llm.json. It then opens a connection for user, asks the question in args[1], and
 * prints each result before closing the connection and removing the agent.
 */
import com.calvodex.mcp.client.api.McpAgentBridgeImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Example {

    public static void main(String[] args) {
        McpAgentBridgeImpl bridge = new McpAgentBridgeImpl();
        // Passes no custom headers, no per-tool headers and a timeout value of 30.
        System.out.println(bridge.initializeAndLoadTools("example/servers.json", args[0], Map.of(), null, 30L));
        System.out.println(bridge.getAvailableTools("demo"));
        HashMap<String, JSONObject> agents = new HashMap<>();
        agents.put("demo", new JSONObject().put("clientConfig", Map.of())
                .put("llmConfig", Map.of("provider", "openai", "apiKey", "demo", "configPath", "example/llm.json")));
        bridge.initializeMcpAgents(agents);
        System.out.println(bridge.initializeAgentConnection("demo", Map.of(), "user"));
        // JSONArray.put with a Map stores it as a JSONObject, so the message becomes
        // {"role":"user","content":...}.
        JSONArray messages = new JSONArray().put(Map.of("role", "user", "content", args[1]));
        System.out.println(bridge.queryLlmWithTools("demo", messages, null, null, "user", false, null, null, null));
        bridge.closeAgentConnection("demo", "user");
        bridge.removeAgent("demo");
    }
}

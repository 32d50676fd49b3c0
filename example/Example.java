import com.calvodex.mcp.client.api.McpAgentBridgeImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Loads the tools of the MCP server at args[0] and asks the agent the question in args[1]. */
public class Example {

    public static void main(String[] args) {
        McpAgentBridgeImpl bridge = new McpAgentBridgeImpl();
        System.out.println("load: " + bridge.initializeAndLoadTools("example/servers.json", args[0], Map.of(), null, 30L));
        System.out.println("tools: " + bridge.getAvailableTools("demo"));
        HashMap<String, JSONObject> agents = new HashMap<>();
        agents.put("demo", new JSONObject().put("clientConfig", new JSONObject()).put("llmConfig", new JSONObject()
                .put("provider", "openai").put("apiKey", "demo").put("model", "demo").put("configPath", "example/llm.json")));
        bridge.initializeMcpAgents(agents);
        System.out.println("connect: " + bridge.initializeAgentConnection("demo", Map.of("X-User", "demo"), "demo"));
        JSONArray messages = new JSONArray().put(new JSONObject().put("role", "user").put("content", args[1]));
        System.out.println("answer: " + bridge.queryLlmWithTools("demo", messages, null, null, "demo", false, null, null, null));
        bridge.closeAgentConnection("demo", "demo");
        bridge.removeAgent("demo");
    }
}

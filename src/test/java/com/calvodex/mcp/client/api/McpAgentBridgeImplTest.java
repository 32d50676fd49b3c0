package com.calvodex.mcp.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.LlmStubServer;
import stubs.McpStubServer;

class McpAgentBridgeImplTest {

    private static final McpAgentBridgeImpl bridge = new McpAgentBridgeImpl();
    private static Path servers;
    private static Path llm;
    private static String mcpBase;

    @BeforeAll
    static void startStandIns(@TempDir Path dir) throws Exception {
        mcpBase = "http://localhost:" + McpStubServer.start(0).getConnector().getLocalPort();
        llm = Files.writeString(dir.resolve("llm.json"), new JSONObject().put("openai", new JSONObject().put("url",
                "http://localhost:" + LlmStubServer.start(0).getAddress().getPort() + "/v1/chat/completions")).toString());
        servers = dir.resolve("servers.json");
        writeServers("stub", "/mcp");
        register("agent", 20);
    }

    private static void writeServers(String name, String url) throws Exception {
        Files.writeString(servers, "{\"mcpServers\": {\"" + name + "\": {\"url\": \"" + url + "\"}}}");
        assertEquals("success", load(null).getString("status"));
    }

    private static JSONObject load(Map<String, Map<String, String>> toolCallHeaders) {
        return bridge.initializeAndLoadTools(servers.toString(), mcpBase, Map.of(), toolCallHeaders, 10L);
    }

    private static void register(String agent, int toolTriggerCount) {
        HashMap<String, JSONObject> agents = new HashMap<>();
        agents.put(agent, new JSONObject().put("clientConfig", new JSONObject().put("toolTriggerCount", toolTriggerCount))
                .put("llmConfig", new JSONObject().put("provider", "openai").put("apiKey", "key").put("configPath", llm.toString())));
        bridge.initializeMcpAgents(agents);
    }

    private static JSONObject ask(String agent, String userId, String question) {
        return bridge.queryLlmWithTools(agent, new JSONArray().put(new JSONObject().put("role", "user").put("content", question)),
                "acme", null, userId, false, null, null, null);
    }

    @Test
    void loadsToolsAndReportsLoadFailures() throws Exception {
        assertEquals(List.of("add", "whoami"), new ArrayList<>(bridge.getAvailableTools("stub").keySet()));
        assertEquals(Map.of(), bridge.getAvailableTools("unknown"));
        JSONObject empty = bridge.initializeAndLoadTools("", mcpBase, Map.of(), null, 10L);
        assertEquals("failure", empty.getString("status"));
        assertFalse(empty.has("status_code"));
        Files.writeString(servers, "{\"mcpServers\": {\"down\": {\"url\": \"http://localhost:1/mcp\"}}}");
        assertEquals(503, load(null).getInt("status_code"));
        writeServers("stub", "/mcp");
    }

    @Test
    void sessionConnectionIsOpenedUsedAndClosed() {
        assertNull(ask("agent", "lifecycle", "add a=2 b=3"));
        assertEquals("success", bridge.initializeAgentConnection("agent", Map.of(), "lifecycle").getString("status"));
        assertEquals("5", ask("agent", "lifecycle", "add a=2 b=3").getString("content"));
        bridge.closeAgentConnection("agent", "lifecycle");
        assertNull(ask("agent", "lifecycle", "add a=2 b=3"));
    }

    @Test
    void removedOrUnknownAgentIsRefused() {
        register("removed", 20);
        bridge.initializeAgentConnection("removed", Map.of(), "user");
        bridge.removeAgent("removed");
        assertThrows(IllegalArgumentException.class, () -> ask("removed", "user", "add a=2 b=3"));
        assertThrows(IllegalArgumentException.class, () -> bridge.initializeAgentConnection("unknown", Map.of(), "user"));
    }

    @Test
    void queryHooksShapeTheConversation() {
        register("filtering", 1);
        bridge.initializeAgentConnection("filtering", Map.of(), "user", 7L);
        List<String> offered = new ArrayList<>();
        JSONArray messages = new JSONArray().put(new JSONObject().put("role", "user").put("content", "add a=2 b=3"));
        JSONObject answer = bridge.queryLlmWithTools("filtering", messages, null, null, "user", 7L, true,
                tools -> { offered.addAll(tools); return "Use " + tools; },
                message -> "<" + message.getString("content") + ">",
                (tool, args) -> args.replace("2", "20"), (tool, result) -> tool + "=" + result, null);
        assertEquals("<add=23>", answer.getString("content"));
        assertEquals(List.of("add"), offered);
        assertEquals("[]", bridge.queryLlmWithTools("filtering", messages, null, List.of("whoami"), "user", 7L, false,
                null, null, null).getString("content"));
        HashMap<String, String> extraConfig = new HashMap<>(Map.of("tool_choice", "none"));
        assertEquals("[\"add\"]", bridge.queryLlmWithTools("filtering", messages, null, null, "user", 7L, false,
                null, null, extraConfig).getString("content"));
        bridge.removeAgent("filtering");
    }

    @Test
    void failingToolReachesTheInterceptor() {
        bridge.initializeAgentConnection("agent", Map.of(), "failing", 2L);
        JSONArray messages = new JSONArray().put(new JSONObject().put("role", "user").put("content", "add a=2"));
        assertEquals("add failed", bridge.queryLlmWithTools("agent", messages, null, null, "failing", 2L, false, null, null,
                null, null, (tool, error) -> tool + (error.has("error") ? " failed" : ""), null).getString("content"));
        String content = bridge.queryLlmWithTools("agent", messages, null, null, "failing", 2L, false, null, null, null)
                .getString("content");
        assertFalse(new JSONObject(content).getString("error").isEmpty());
    }

    @Test
    void contextFieldsComeFromTheResolverUnlessKept() {
        bridge.initializeAgentConnection("agent", Map.of("X-User", "alice"), "user");
        bridge.setContextValueResolver((context, field) -> field.equals("tenant") ? context : null);
        assertEquals("tenant=acme user=alice", ask("agent", "user", "whoami tenant=typed").getString("content"));
        bridge.setAlwaysKeepFieldPredicate(field -> field.equals("tenant"));
        assertEquals("tenant=typed user=alice", ask("agent", "user", "whoami tenant=typed").getString("content"));
        bridge.setContextValueResolver(null);
        bridge.setAlwaysKeepFieldPredicate(null);
    }

    @Test
    void toolCallHeadersReplaceTheSessionHeaders() throws Exception {
        load(Map.of("whoami", Map.of("X-User", "tool-user")));
        bridge.initializeAgentConnection("agent", Map.of("X-User", "alice"), "headers");
        assertEquals("tenant=null user=tool-user", bridge.queryLlmWithTools("agent", new JSONArray().put(new JSONObject()
                .put("role", "user").put("content", "whoami")), null, null, "headers", false, null, null, null).getString("content"));
        writeServers("stub", "/mcp");
    }

    @Test
    void reloadReadsTheConfigurationAgain() throws Exception {
        Files.writeString(servers, "{\"mcpServers\": {\"renamed\": {\"url\": \"/mcp\"}}}");
        bridge.reloadServer(Map.of());
        assertEquals(Map.of(), bridge.getAvailableTools("stub"));
        assertEquals(2, bridge.getAvailableTools("renamed").size());
        writeServers("stub", "/mcp");
    }
}

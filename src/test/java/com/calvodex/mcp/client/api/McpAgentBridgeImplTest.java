package com.calvodex.mcp.client.api;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.LlmStubServer;
import stubs.McpStubServer;

class McpAgentBridgeImplTest {

    private static final McpAgentBridgeImpl bridge = new McpAgentBridgeImpl();
    @TempDir
    static Path dir;
    private static String mcpBase;

    @BeforeAll
    static void startStandIns() throws Exception {
        // Port 0 lets each server take a free port, which is then read back.
        mcpBase = "http://localhost:" + McpStubServer.start(0).getConnector().getLocalPort();
        // org.json accepts single-quoted JSON, which keeps these inline files short.
        Files.writeString(dir.resolve("llm"), "{'openai': {'url': 'http://localhost:" + LlmStubServer.start(0).getAddress().getPort() + "'}}");
        load("stub", null);
        // A toolTriggerCount of 1 means filtering runs as soon as both tools are offered.
        JSONObject config = new JSONObject().put("clientConfig", Map.of("toolTriggerCount", 1))
                .put("llmConfig", Map.of("provider", "openai", "apiKey", "key", "configPath", dir + "/llm"));
        bridge.initializeMcpAgents(new HashMap<>(Map.of("agent", config, "removed", config)));
    }

    private static JSONObject load(String server, Map<String, Map<String, String>> toolCallHeaders) throws Exception {
        Files.writeString(dir.resolve("servers"), "{'mcpServers': {'" + server + "': {'url': '/mcp'}}}");
        return bridge.initializeAndLoadTools(dir + "/servers", mcpBase, Map.of(), toolCallHeaders, 10L);
    }

    private static JSONArray user(String question) {
        return new JSONArray().put(Map.of("role", "user", "content", question));
    }

    private static String ask(String userId, String question, List<String> scopedTools) {
        // Uses context acme and no session id; the null arguments leave every hook unset.
        JSONObject answer = bridge.queryLlmWithTools("agent", user(question), "acme", scopedTools, userId, false, null, null, null);
        // The test expects a null answer once the connection is closed.
        return answer == null ? null : answer.getString("content");
    }

    @Test
    void loadsAndReloadsToolsAndReportsLoadFailures() throws Exception {
        assertEquals("[add, whoami]", bridge.getAvailableTools("stub").keySet().toString());
        // An empty path cannot be read, so the load reports failure.
        assertEquals("{\"status\":\"failure\"}", bridge.initializeAndLoadTools("", mcpBase, Map.of(), null, 10L).toString());
        Files.writeString(dir.resolve("servers"), "{'mcpServers': {'renamed': {'url': '/mcp'}}}");
        // Reloading re-reads the rewritten file, so the same two tools appear under the new server
        // name.
        bridge.reloadServer(Map.of());
        assertEquals(2, bridge.getAvailableTools("renamed").size());
        // Nothing listens on port 1, and the bridge is expected to report 503.
        assertEquals(503, bridge.initializeAndLoadTools(dir + "/servers", "http://localhost:1", Map.of(), null, 10L).getInt("status_code"));
        load("stub", null);
    }

    @Test
    void sessionConnectionIsOpenedUsedAndClosed() {
        assertEquals("success", bridge.initializeAgentConnection("agent", Map.of(), "session").getString("status"));
        assertEquals("5", ask("session", "add a=2 b=3", null));
        // Only whoami is offered and the question names add, so the LLM stub makes no call and
        // answers with an empty list of names.
        assertEquals("[]", ask("session", "add a=2 b=3", List.of("whoami")));
        bridge.closeAgentConnection("agent", "session");
        assertNull(ask("session", "add a=2 b=3", null));
        bridge.removeAgent("removed");
        assertThrows(IllegalArgumentException.class, () -> bridge.initializeAgentConnection("removed", Map.of(), "session"));
    }

    @Test
    void queryHooksShapeTheConversation() {
        bridge.initializeAgentConnection("agent", Map.of(), "hooks", 7L);
        List<String> offered = new ArrayList<>();
        // Filtering runs because 2 tools exceed 1; the stub picks add because it appears in the
        // question. The prompt hook then records [add], the call gets a=20, the postprocessor
        // gives add=23, the PII hook wraps it in angle brackets, and the stub echoes the tool
        // message.
        assertEquals("<add=23>", bridge.queryLlmWithTools("agent", user("add a=2 b=3"), null, null, "hooks", 7L, true,
                tools -> "Use " + offered.addAll(tools), message -> "<" + message.getString("content") + ">",
                (tool, args) -> args.replace("2", "20"), (tool, result) -> tool + "=" + result, null).getString("content"));
        assertEquals(List.of("add"), offered);
        // Without b the add call fails, so the interceptor receives an error object with the key
        // error.
        assertEquals("add[error]", bridge.queryLlmWithTools("agent", user("add a=2"), null, null, "hooks", 7L, false, null, null,
                null, null, (tool, error) -> tool + error.keySet(), null).getString("content"));
        // tool_choice none passed through extraConfig makes the stub list names instead of
        // calling.
        assertEquals("[\"add\"]", bridge.queryLlmWithTools("agent", user("add a=2"), null, null, "hooks", 7L, false, null, null,
                new HashMap<>(Map.of("tool_choice", "none"))).getString("content"));
    }

    @Test
    void contextFieldsAndHeadersReachTheTool() throws Exception {
        // Every request from this session's clients carries X-User: alice, which the stub server
        // reports as the user.
        bridge.initializeAgentConnection("agent", Map.of("X-User", "alice"), "context");
        bridge.setContextValueResolver((context, field) -> field.equals("tenant") ? context : null);
        // tenant is hidden from the LLM, so typed is never parsed and the resolver's acme is sent.
        assertEquals("tenant=acme user=alice", ask("context", "whoami tenant=typed", null));
        bridge.setAlwaysKeepFieldPredicate(field -> field.equals("tenant"));
        // The predicate keeps tenant visible, so the LLM's typed value is present and the resolver
        // is not consulted.
        assertEquals("tenant=typed user=alice", ask("context", "whoami tenant=typed", null));
        bridge.setContextValueResolver(null);
        // The per-tool header for whoami overrides the session's alice header.
        load("stub", Map.of("whoami", Map.of("X-User", "tool-user")));
        bridge.initializeAgentConnection("agent", Map.of("X-User", "alice"), "context");
        // With no resolver and no tenant in the question, the stub server prints null.
        assertEquals("tenant=null user=tool-user", ask("context", "whoami", null));
        load("stub", null);
    }
}

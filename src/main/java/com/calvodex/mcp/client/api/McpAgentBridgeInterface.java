/*
 * Declares the bridge's operations in plain JSON, map and function types: loading tools from a
 * server list, registering and removing named agents, opening and closing connections keyed by
 * user and optionally a session id, and querying an agent's LLM with tools. Each of the four
 * queryLlmWithTools overloads adds parameters to the one before it: first a session id, then
 * argument and result hooks, then a tool-failure hook, always ending with extraConfig.
 */
package com.calvodex.mcp.client.api;

import java.util.*;
import java.util.function.*;

import org.json.JSONArray;
import org.json.JSONObject;

public interface McpAgentBridgeInterface {

    /**
     * The test expects {"status":"failure"} for an unreadable path and a status_code of 503 when
     * no server at the base URI answers.
     */
    JSONObject initializeAndLoadTools(String serverConfigPath, String appBaseURI, Map<String, String> customHeaders,
            Map<String, Map<String, String>> toolCallHeaders, Long apiRequestTimeOut);

    Map<String, String> getAvailableTools(String serverName);

    /**
     * Maps agent name to a JSONObject with clientConfig and llmConfig entries, as both the example
     * and the test build it.
     */
    void initializeMcpAgents(HashMap<String, JSONObject> agentsVsConfig);

    void removeAgent(String agent);

    JSONObject queryLlmWithTools(String agent, JSONArray messages, String context, List<String> scopedTools,
            String userId, boolean isToolFilteringRequired, Function<List<String>, String> dynamicPromptFunction,
            Function<JSONObject, String> dynamicPIIHandlingFunction, HashMap<String, String> extraConfig);

    JSONObject queryLlmWithTools(String agent, JSONArray messages, String context, List<String> scopedTools,
            String userId, Long sessionId, boolean isToolFilteringRequired,
            Function<List<String>, String> dynamicPromptFunction,
            Function<JSONObject, String> dynamicPIIHandlingFunction, HashMap<String, String> extraConfig);

    JSONObject queryLlmWithTools(String agent, JSONArray messages, String context, List<String> scopedTools,
            String userId, Long sessionId, boolean isToolFilteringRequired,
            Function<List<String>, String> dynamicPromptFunction,
            Function<JSONObject, String> dynamicPIIHandlingFunction, BiFunction<String, String, String> argsPreprocessor,
            BiFunction<String, String, String> resultPostprocessor, HashMap<String, String> extraConfig);

    JSONObject queryLlmWithTools(String agent, JSONArray messages, String context, List<String> scopedTools,
            String userId, Long sessionId, boolean isToolFilteringRequired,
            Function<List<String>, String> dynamicPromptFunction,
            Function<JSONObject, String> dynamicPIIHandlingFunction, BiFunction<String, String, String> argsPreprocessor,
            BiFunction<String, String, String> resultPostprocessor,
            BiFunction<String, JSONObject, String> toolFailureInterceptor, HashMap<String, String> extraConfig);

    /**
     * The test expects a status of success, and an IllegalArgumentException for an agent that was
     * removed.
     */
    JSONObject initializeAgentConnection(String agent, Map<String, String> customHeaders, String userId);

    JSONObject initializeAgentConnection(String agent, Map<String, String> customHeaders, String userId, Long sessionId);

    void reloadServer(Map<String, String> customHeaders);

    /**
     * The resolver takes a context string and a field name and returns a value, or null when it
     * has none.
     */
    void setContextValueResolver(BiFunction<String, String, Object> resolver);

    /**
     * Tested with field names; a field it accepts stays visible to the LLM in the test.
     */
    void setAlwaysKeepFieldPredicate(Predicate<String> predicate);

    void closeAgentConnection(String agent, String userId);

    void closeAgentConnection(String agent, String userId, Long sessionId);
}

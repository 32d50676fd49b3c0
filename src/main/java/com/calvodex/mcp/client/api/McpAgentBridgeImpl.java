/*
 * Manages one McpAgentIntegrator per agent name in a static map that every instance of this class
 * shares. initializeMcpAgents builds each integrator from the agent's JSON "llmConfig" and
 * "clientConfig" and stores it. The query, connect, disconnect and remove calls then look the
 * integrator up by agent name and delegate to it. The context value resolver and always-keep
 * predicate are held statically as well, so they reach integrators created both before and after
 * they are set. Server-level initialization and reload instead use a short-lived integrator that
 * is closed when the call returns. Failures are mostly logged, and status calls report them as a
 * JSON "status" plus an optional "status_code".
 */
package com.calvodex.mcp.client.api;

import com.calvodex.mcp.client.McpServerConnector;
import com.calvodex.mcp.client.config.LlmConfiguration;
import com.calvodex.mcp.client.config.McpConnectivityConfiguration;
import com.calvodex.mcp.client.exception.McpClientException;
import com.calvodex.mcp.client.wrapper.McpAgentIntegrator;

import io.modelcontextprotocol.spec.McpSchema;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class McpAgentBridgeImpl implements McpAgentBridgeInterface {

    private static final Logger LOGGER = Logger.getLogger(McpAgentBridgeImpl.class.getName());
    /**
     * Null until the first initializeMcpAgents call creates it, so every reader checks for null
     * before using it; keyed by agent name.
     */
    private static Map<String, McpAgentIntegrator> mcpAgentIntegratorMap;
    /**
     * Kept here so that integrators created after the resolver is set still receive it in
     * initializeMcpAgents; it stays null until setContextValueResolver is called.
     */
    private static BiFunction<String, String, Object> contextValueResolver;
    private static Predicate<String> alwaysKeepFieldPredicate;

    @Override
    public JSONObject initializeAndLoadTools(String serverConfigPath, String appBaseURI,
                                              Map<String, String> customHeaders,
                                              Map<String, Map<String, String>> toolCallHeaders,
                                              Long apiRequestTimeOut) {
        // The status starts as "failure" and is switched to "success" only once initialize returns
        // without throwing.
        JSONObject statusObject = new JSONObject();
        statusObject.put("status", "failure");

        // try-with-resources closes this temporary integrator when the block ends, whether
        // initialize succeeded or threw.
        try (McpAgentIntegrator mcpAgentIntegrator = new McpAgentIntegrator()) {
            // A null or empty path skips initialization, so the result stays {"status":"failure"}
            // with no "status_code".
            if (serverConfigPath != null && !serverConfigPath.isEmpty()) {
                mcpAgentIntegrator.initialize(serverConfigPath, appBaseURI, customHeaders, toolCallHeaders, apiRequestTimeOut);
                statusObject.put("status", "success");
            } else {
                LOGGER.warning("Server configuration path is empty");
            }
        } catch (McpClientException e) {
            LOGGER.log(Level.SEVERE, "Exception while initializing Mcp Integrator", e);
            // Only McpClientException is caught here; any other exception from initialize reaches
            // the caller.
            statusObject.put("status_code", 503);
            // A message containing "No subject alternative" is reported as 495 instead of 503, for
            // example {"status":"failure","status_code":495}.
            if (e.getMessage() != null && e.getMessage().contains("No subject alternative")) {
                statusObject.put("status_code", 495);
            }
        }
        return statusObject;
    }


    @Override
    public Map<String, String> getAvailableTools(String serverName) {
        // Answered by the static McpServerConnector lookup, independent of the agent map.
        return McpServerConnector.getAvailableTools(serverName);
    }

    @Override
    public void initializeMcpAgents(HashMap<String, JSONObject> agentsVsConfig) {
        try {
            if (mcpAgentIntegratorMap == null) {
                mcpAgentIntegratorMap = new HashMap<>();
            }
            for (String agent : agentsVsConfig.keySet()) {
                // Agents already in the map are skipped, so a changed config takes effect only
                // after removeAgent has removed the old integrator.
                if (!mcpAgentIntegratorMap.containsKey(agent)) {
                    // Each agent has its own try, so one bad config is logged and left out of the
                    // map without stopping the remaining agents. For example, a missing
                    // "llmConfig" gives null from optJSONObject, which makes
                    // convertToLlmConfiguration throw.
                    try {
                        JSONObject config = agentsVsConfig.get(agent);
                        JSONObject llmConfig = config.optJSONObject("llmConfig");
                        LlmConfiguration llmConfiguration = convertToLlmConfiguration(llmConfig);
                        JSONObject clientConfig = config.optJSONObject("clientConfig");
                        McpConnectivityConfiguration connectivityConfiguration = convertToClientConfiguration(clientConfig);
                        McpAgentIntegrator mcpAgentIntegrator = new McpAgentIntegrator(connectivityConfiguration, llmConfiguration);
                        // Either value may still be null here; the setters below push later values
                        // into every integrator already in the map.
                        mcpAgentIntegrator.setContextValueResolver(contextValueResolver);
                        mcpAgentIntegrator.setAlwaysKeepFieldPredicate(alwaysKeepFieldPredicate);
                        mcpAgentIntegratorMap.put(agent, mcpAgentIntegrator);
                        LOGGER.log(Level.INFO,"Initialized Mcp Integrator for agent: {0}", agent);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception while initializing the Mcp Integrator for agent: " + agent, e);
                    }
                }
            }
        } catch (Exception e) {
            // Reached for failures outside the per-agent block, such as a null agentsVsConfig.
            LOGGER.log(Level.SEVERE, "Exception while initializing the Mcp Integrators", e);
        }
    }

    @Override
    public void removeAgent(String agent) {

        if (mcpAgentIntegratorMap != null && mcpAgentIntegratorMap.containsKey(agent)) {
            // The integrator is taken out of the map before it is closed, so later lookups for
            // this agent fail even though close runs afterwards.
            McpAgentIntegrator agentIntegrator = mcpAgentIntegratorMap.remove(agent);
            agentIntegrator.close();
            LOGGER.log(Level.INFO,"Removed Mcp Integrator for agent: {0}", agent);
        } else {
            LOGGER.log(Level.WARNING,"No Mcp Integrator found for agent: {0}", agent);
        }
    }

    /**
     * Throws IllegalArgumentException, not McpClientException, so callers that catch only
     * McpClientException let an unknown-agent error propagate.
     */
    private McpAgentIntegrator getMcpAgentIntegrator(String agent) {
        if (mcpAgentIntegratorMap != null && mcpAgentIntegratorMap.containsKey(agent)) {
            return mcpAgentIntegratorMap.get(agent);
        } else {
            throw new IllegalArgumentException("Mcp Integrator not initialized for agent: " + agent);
        }
    }

    @Override
    public JSONObject queryLlmWithTools(String agent, JSONArray messages, String context,
                                        List<String> scopedTools, String userId,
                                        boolean isToolFilteringRequired,
                                        Function<List<String>, String> dynamicPromptFunction,
                                        Function<JSONObject, String> dynamicPIIHandlingFunction,
                                        HashMap<String, String> extraConfig) {
        // Uses session ID 1, the same default used by initializeAgentConnection and
        // closeAgentConnection.
        return queryLlmWithTools(agent, messages, context, scopedTools, userId, 1L,
                isToolFilteringRequired, dynamicPromptFunction, dynamicPIIHandlingFunction, extraConfig);
    }

    @Override
    public JSONObject queryLlmWithTools(String agent, JSONArray messages, String context,
                                        List<String> scopedTools, String userId, Long sessionId,
                                        boolean isToolFilteringRequired,
                                        Function<List<String>, String> dynamicPromptFunction,
                                        Function<JSONObject, String> dynamicPIIHandlingFunction,
                                        HashMap<String, String> extraConfig) {
        // Passes null for both the argument preprocessor and the result postprocessor.
        return queryLlmWithTools(agent, messages, context, scopedTools, userId, sessionId,
                isToolFilteringRequired, dynamicPromptFunction, dynamicPIIHandlingFunction, null, null, extraConfig);
    }

    @Override
    public JSONObject queryLlmWithTools(String agent, JSONArray messages, String context,
                                        List<String> scopedTools, String userId, Long sessionId,
                                        boolean isToolFilteringRequired,
                                        Function<List<String>, String> dynamicPromptFunction,
                                        Function<JSONObject, String> dynamicPIIHandlingFunction,
                                        BiFunction<String, String, String> argsPreprocessor,
                                        BiFunction<String, String, String> resultPostprocessor,
                                        HashMap<String, String> extraConfig) {
        // Passes null for the tool failure interceptor.
        return queryLlmWithTools(agent, messages, context, scopedTools, userId, sessionId,
                isToolFilteringRequired, dynamicPromptFunction, dynamicPIIHandlingFunction,
                argsPreprocessor, resultPostprocessor, null, extraConfig);
    }

    @Override
    public JSONObject queryLlmWithTools(String agent, JSONArray messages, String context,
                                        List<String> scopedTools, String userId, Long sessionId,
                                        boolean isToolFilteringRequired,
                                        Function<List<String>, String> dynamicPromptFunction,
                                        Function<JSONObject, String> dynamicPIIHandlingFunction,
                                        BiFunction<String, String, String> argsPreprocessor,
                                        BiFunction<String, String, String> resultPostprocessor,
                                        BiFunction<String, JSONObject, String> toolFailureInterceptor,
                                        HashMap<String, String> extraConfig) {
        // A null scopedTools offers every tool the integrator has, while an empty list offers
        // none. For example, available tools a, b and c with scopedTools [b, x] give [b]; x is
        // ignored because no tool has that name.
        List<McpSchema.Tool> toolInfoList = new ArrayList<>();
        try {
            McpAgentIntegrator mcpAgentIntegrator = getMcpAgentIntegrator(agent);
            if (scopedTools == null) {
                toolInfoList = mcpAgentIntegrator.getAvailableTools();
            } else {
                for (McpSchema.Tool tool : mcpAgentIntegrator.getAvailableTools()) {
                    if (scopedTools.contains(tool.name())) {
                        toolInfoList.add(tool);
                    }
                }
            }
            // The filtered list is handed over along with every hook; any of the hooks may be null
            // when this was reached through a shorter overload.
            return mcpAgentIntegrator.queryLlmWithTools(messages, context, toolInfoList, userId, sessionId,
                    isToolFilteringRequired, dynamicPromptFunction, dynamicPIIHandlingFunction,
                    argsPreprocessor, resultPostprocessor, toolFailureInterceptor, extraConfig);
        } catch (McpClientException e) {
            LOGGER.log(Level.SEVERE, "Exception while querying with tools", e);
            // A null result marks an McpClientException, so callers must check for null; an
            // unknown agent throws instead.
            return null;
        }
    }

    @Override
    public JSONObject initializeAgentConnection(String agent, Map<String, String> customHeaders, String userId) {
        return initializeAgentConnection(agent, customHeaders, userId, 1L);
    }

    @Override
    public JSONObject initializeAgentConnection(String agent, Map<String, String> customHeaders, String userId, Long sessionId) {
        JSONObject statusObject = new JSONObject();
        statusObject.put("status", "failure");
        LOGGER.log(Level.INFO, "Initializing agent connection for user ID: {0} session ID: {1}", new Object[]{userId, sessionId});
        try {
            // An unknown agent throws IllegalArgumentException from the lookup, and that exception
            // is not caught here.
            getMcpAgentIntegrator(agent).connectToServers(userId, sessionId, customHeaders);
            statusObject.put("status", "success");
        } catch (McpClientException e) {
            LOGGER.log(Level.SEVERE, "Error initializing agent connection for user ID: {0} session ID: {1}", new Object[]{userId, sessionId});
            LOGGER.log(Level.SEVERE, "", e);
            // Uses the same 503 and 495 status codes as initializeAndLoadTools, based on the same
            // message check.
            statusObject.put("status_code", 503);
            if (e.getMessage() != null && e.getMessage().contains("No subject alternative")) {
                statusObject.put("status_code", 495);
            }
        }
        return statusObject;
    }

    @Override
    public void reloadServer(Map<String, String> customHeaders) {
        // A fresh integrator performs the reload and is closed afterwards; every exception is
        // logged and swallowed, so callers get no signal of failure.
        try (McpAgentIntegrator mcpAgentIntegrator = new McpAgentIntegrator()) {
            mcpAgentIntegrator.connectToServers(true, customHeaders);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception when trying to reload the ", e);
        }
    }

    @Override
    public void setContextValueResolver(BiFunction<String, String, Object> resolver) {
        // Stored first so that integrators created later also get it, then applied to every
        // integrator already in the map.
        contextValueResolver = resolver;
        if (mcpAgentIntegratorMap != null) {
            for (McpAgentIntegrator integrator : mcpAgentIntegratorMap.values()) {
                integrator.setContextValueResolver(resolver);
            }
        }
    }

    @Override
    public void setAlwaysKeepFieldPredicate(Predicate<String> predicate) {
        // Same pattern as the resolver: stored for future integrators and pushed to the existing
        // ones.
        alwaysKeepFieldPredicate = predicate;
        if (mcpAgentIntegratorMap != null) {
            for (McpAgentIntegrator integrator : mcpAgentIntegratorMap.values()) {
                integrator.setAlwaysKeepFieldPredicate(predicate);
            }
        }
    }

    @Override
    public void closeAgentConnection(String agent, String userId) {
        // Defaults to session ID 1, matching the session opened by the two-argument
        // initializeAgentConnection.
        closeAgentConnection(agent, userId, 1L);
    }

    @Override
    public void closeAgentConnection(String agent, String userId, Long sessionId) {
        // An unknown agent is only logged as a warning, and errors from disconnectFromServers are
        // logged and swallowed.
        if (mcpAgentIntegratorMap != null && mcpAgentIntegratorMap.containsKey(agent)) {
            try {
                McpAgentIntegrator mcpAgentIntegrator = mcpAgentIntegratorMap.get(agent);
                mcpAgentIntegrator.disconnectFromServers(userId, sessionId);
                LOGGER.log(Level.INFO, "Closed connection for agent: {0}", agent);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error closing connection for agent: " + agent, e);
            }
        } else {
            LOGGER.log(Level.WARNING, "No active connection found for agent: {0}", agent);
        }
    }

    /**
     * "provider" and "apiKey" are required, because getString throws JSONException when a key is
     * missing. initializeMcpAgents catches that and skips the agent. Optional keys that are absent
     * leave the configuration's own values in place; "max_tokens" must be numeric for getInt.
     */
    private LlmConfiguration convertToLlmConfiguration(JSONObject llmConfig) {
        LlmConfiguration config = new LlmConfiguration();
        config.setProvider(llmConfig.getString("provider"));
        config.setApiKey(llmConfig.getString("apiKey"));
        if (llmConfig.has("organizationId")) config.setOrganizationId(llmConfig.getString("organizationId"));
        if (llmConfig.has("model")) config.setModel(llmConfig.getString("model"));
        if (llmConfig.has("max_tokens")) config.setMaxTokens(llmConfig.getInt("max_tokens"));
        if (llmConfig.has("configPath")) config.setConfigPath(llmConfig.getString("configPath"));
        if (llmConfig.has("reasoning_effort")) config.setReasoningEffort(llmConfig.getString("reasoning_effort"));
        return config;
    }

    /**
     * A null clientConfig throws here and is caught per agent by initializeMcpAgents. Absent keys
     * keep the builder's own defaults.
     */
    private McpConnectivityConfiguration convertToClientConfiguration(JSONObject clientConfig) {
        McpConnectivityConfiguration.Builder builder = new McpConnectivityConfiguration.Builder();
        if (clientConfig.has("defaultPoolSize")) builder.defaultPoolSize(clientConfig.getInt("defaultPoolSize"));
        if (clientConfig.has("maxPoolSize")) builder.maxPoolSize(clientConfig.getInt("maxPoolSize"));
        // Timeouts are read as whole seconds, so "idleTimeout": 30 becomes Duration.ofSeconds(30);
        // the same applies to the three timeouts below.
        if (clientConfig.has("idleTimeout")) builder.idleTimeout(Duration.ofSeconds(clientConfig.getInt("idleTimeout")));
        if (clientConfig.has("connectionTimeout")) builder.connectionTimeout(Duration.ofSeconds(clientConfig.getInt("connectionTimeout")));
        if (clientConfig.has("requestTimeout")) builder.requestTimeout(Duration.ofSeconds(clientConfig.getInt("requestTimeout")));
        if (clientConfig.has("initializationTimeout")) builder.initializationTimeout(Duration.ofSeconds(clientConfig.getInt("initializationTimeout")));
        // Read as an integer and passed to the builder unchanged, with no range check here.
        if (clientConfig.has("toolTriggerCount")) builder.toolTriggerCount(clientConfig.getInt("toolTriggerCount"));


        return builder.build();
    }
}

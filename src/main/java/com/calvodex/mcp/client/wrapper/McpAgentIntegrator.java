package com.calvodex.mcp.client.wrapper;

import com.calvodex.mcp.client.McpServerConnector;
import com.calvodex.mcp.client.config.LlmConfiguration;
import com.calvodex.mcp.client.config.McpConnectivityConfiguration;
import com.calvodex.mcp.client.exception.McpClientException;

import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

public class McpAgentIntegrator implements AutoCloseable {

    private static final String DEFAULT_LLM_URL = "https://api.openai.com/v1/chat/completions";
    private static final String TOOL_FILTER_PROMPT =
            "Reply with only a JSON array of the names of the tools that this conversation needs.";

    private final McpConnectivityConfiguration connectivityConfiguration;
    private final LlmConfiguration llmConfiguration;
    private final ThreadPoolExecutor threadPool;
    private final HttpClient llmClient;
    /** Keyed by userId:sessionId, then by server name. */
    private final Map<String, Map<String, McpSyncClient>> sessionClients = new ConcurrentHashMap<>();
    private BiFunction<String, String, Object> contextValueResolver;
    private Predicate<String> alwaysKeepFieldPredicate;

    public McpAgentIntegrator() {
        this(new McpConnectivityConfiguration.Builder().build(), null);
    }

    public McpAgentIntegrator(McpConnectivityConfiguration connectivityConfiguration, LlmConfiguration llmConfiguration) {
        this.connectivityConfiguration = connectivityConfiguration;
        this.llmConfiguration = llmConfiguration;
        threadPool = new ThreadPoolExecutor(connectivityConfiguration.getDefaultPoolSize(),
                connectivityConfiguration.getMaxPoolSize(), connectivityConfiguration.getIdleTimeout().toMillis(),
                TimeUnit.MILLISECONDS, new SynchronousQueue<>(), new ThreadPoolExecutor.CallerRunsPolicy());
        llmClient = HttpClient.newBuilder().executor(threadPool)
                .connectTimeout(connectivityConfiguration.getConnectionTimeout()).build();
    }

    public void initialize(String serverConfigPath, String appBaseURI, Map<String, String> customHeaders,
                           Map<String, Map<String, String>> toolCallHeaders, Long apiRequestTimeOut) throws McpClientException {
        McpServerConnector.readServerConfiguration(serverConfigPath, appBaseURI, toolCallHeaders, apiRequestTimeOut);
        connectToServers(false, customHeaders);
    }

    /** Loads every configured server's tools; with reload, the configuration file is read again first. */
    public void connectToServers(boolean reload, Map<String, String> customHeaders) throws McpClientException {
        if (reload) McpServerConnector.readServerConfiguration();
        Map<String, List<McpSchema.Tool>> tools = new LinkedHashMap<>();
        for (Map.Entry<String, String> server : McpServerConnector.getServerUrls().entrySet()) {
            try (McpSyncClient client = connect(server.getValue(), customHeaders)) {
                tools.put(server.getKey(), client.listTools().tools());
            }
        }
        McpServerConnector.setServerTools(tools);
    }

    public void connectToServers(String userId, Long sessionId, Map<String, String> customHeaders) throws McpClientException {
        disconnectFromServers(userId, sessionId);
        Map<String, McpSyncClient> clients = new HashMap<>();
        try {
            for (Map.Entry<String, String> server : McpServerConnector.getServerUrls().entrySet()) {
                clients.put(server.getKey(), connect(server.getValue(), customHeaders));
            }
        } catch (McpClientException e) {
            clients.values().forEach(McpSyncClient::close);
            throw e;
        }
        sessionClients.put(userId + ":" + sessionId, clients);
    }

    private McpSyncClient connect(String url, Map<String, String> customHeaders) throws McpClientException {
        return McpServerConnector.connect(url, connectivityConfiguration, threadPool, customHeaders);
    }

    public void disconnectFromServers(String userId, Long sessionId) {
        Map<String, McpSyncClient> clients = sessionClients.remove(userId + ":" + sessionId);
        if (clients != null) clients.values().forEach(McpSyncClient::close);
    }

    public List<McpSchema.Tool> getAvailableTools() {
        List<McpSchema.Tool> tools = new ArrayList<>();
        McpServerConnector.getServerTools().values().forEach(tools::addAll);
        return tools;
    }

    public void setContextValueResolver(BiFunction<String, String, Object> contextValueResolver) {
        this.contextValueResolver = contextValueResolver;
    }

    public void setAlwaysKeepFieldPredicate(Predicate<String> alwaysKeepFieldPredicate) {
        this.alwaysKeepFieldPredicate = alwaysKeepFieldPredicate;
    }

    public JSONObject queryLlmWithTools(JSONArray messages, String context, List<McpSchema.Tool> tools, String userId,
                                        Long sessionId, boolean isToolFilteringRequired,
                                        Function<List<String>, String> dynamicPromptFunction,
                                        Function<JSONObject, String> dynamicPIIHandlingFunction,
                                        BiFunction<String, String, String> argsPreprocessor,
                                        BiFunction<String, String, String> resultPostprocessor,
                                        BiFunction<String, JSONObject, String> toolFailureInterceptor,
                                        HashMap<String, String> extraConfig) throws McpClientException {
        Map<String, McpSyncClient> clients = sessionClients.get(userId + ":" + sessionId);
        if (clients == null) {
            throw new McpClientException("No connection for user " + userId + " session " + sessionId, null);
        }
        if (isToolFilteringRequired && tools.size() > connectivityConfiguration.getToolTriggerCount()) {
            JSONArray filterMessages = new JSONArray().put(new JSONObject().put("role", "system").put("content", TOOL_FILTER_PROMPT));
            messages.forEach(filterMessages::put);
            List<Object> needed = new JSONArray(askLlm(buildRequest(filterMessages, tools, context, extraConfig)
                    .put("tool_choice", "none")).getString("content")).toList();
            tools = tools.stream().filter(tool -> needed.contains(tool.name())).toList();
        }
        JSONArray conversation = new JSONArray();
        if (dynamicPromptFunction != null) {
            String prompt = dynamicPromptFunction.apply(tools.stream().map(McpSchema.Tool::name).toList());
            conversation.put(new JSONObject().put("role", "system").put("content", prompt));
        }
        messages.forEach(conversation::put);
        while (true) {
            JSONObject message = askLlm(buildRequest(conversation, tools, context, extraConfig));
            JSONArray toolCalls = message.optJSONArray("tool_calls");
            if (toolCalls == null || toolCalls.isEmpty()) return message;
            conversation.put(message);
            for (int i = 0; i < toolCalls.length(); i++) {
                JSONObject function = toolCalls.getJSONObject(i).getJSONObject("function");
                String tool = function.getString("name");
                String content;
                try {
                    content = callTool(clients, tool, function.getString("arguments"), context, argsPreprocessor, resultPostprocessor);
                } catch (Exception e) {
                    JSONObject error = new JSONObject().put("error", e.getMessage());
                    content = toolFailureInterceptor == null ? error.toString() : toolFailureInterceptor.apply(tool, error);
                }
                JSONObject toolMessage = new JSONObject().put("role", "tool")
                        .put("tool_call_id", toolCalls.getJSONObject(i).getString("id")).put("content", content);
                if (dynamicPIIHandlingFunction != null) toolMessage.put("content", dynamicPIIHandlingFunction.apply(toolMessage));
                conversation.put(toolMessage);
            }
        }
    }

    private String callTool(Map<String, McpSyncClient> clients, String tool, String arguments, String context,
                            BiFunction<String, String, String> argsPreprocessor,
                            BiFunction<String, String, String> resultPostprocessor) throws McpClientException {
        if (argsPreprocessor != null) arguments = argsPreprocessor.apply(tool, arguments);
        JSONObject args = new JSONObject(arguments);
        for (Map.Entry<String, List<McpSchema.Tool>> server : McpServerConnector.getServerTools().entrySet()) {
            for (McpSchema.Tool info : server.getValue()) {
                if (!info.name().equals(tool)) continue;
                JSONObject properties = new JSONObject(info.inputSchema()).optJSONObject("properties", new JSONObject());
                for (String field : properties.keySet()) {
                    if (!args.has(field) && contextValueResolver != null) args.putOpt(field, contextValueResolver.apply(context, field));
                }
                McpSchema.CallToolResult result = clients.get(server.getKey()).callTool(new McpSchema.CallToolRequest(tool, args.toMap()));
                StringBuilder text = new StringBuilder();
                for (McpSchema.Content item : result.content()) {
                    if (item instanceof McpSchema.TextContent textContent) text.append(textContent.text());
                }
                if (Boolean.TRUE.equals(result.isError())) throw new McpClientException(text.toString(), null);
                return resultPostprocessor == null ? text.toString() : resultPostprocessor.apply(tool, text.toString());
            }
        }
        throw new McpClientException("Unknown tool: " + tool, null);
    }

    private JSONObject buildRequest(JSONArray messages, List<McpSchema.Tool> tools, String context,
                                    Map<String, String> extraConfig) {
        JSONObject request = new JSONObject().put("model", llmConfiguration.getModel()).put("messages", messages);
        JSONArray functions = new JSONArray();
        for (McpSchema.Tool tool : tools) {
            JSONObject parameters = new JSONObject(tool.inputSchema());
            JSONObject properties = parameters.optJSONObject("properties", new JSONObject());
            JSONArray required = parameters.optJSONArray("required", new JSONArray());
            for (String field : new ArrayList<>(properties.keySet())) {
                if (contextValueResolver != null && contextValueResolver.apply(context, field) != null
                        && (alwaysKeepFieldPredicate == null || !alwaysKeepFieldPredicate.test(field))) {
                    properties.remove(field);
                    int index = required.toList().indexOf(field);
                    if (index >= 0) required.remove(index);
                }
            }
            functions.put(new JSONObject().put("type", "function").put("function", new JSONObject()
                    .put("name", tool.name()).put("description", tool.description()).put("parameters", parameters)));
        }
        if (!functions.isEmpty()) request.put("tools", functions);
        request.putOpt("max_tokens", llmConfiguration.getMaxTokens());
        request.putOpt("reasoning_effort", llmConfiguration.getReasoningEffort());
        if (extraConfig != null) extraConfig.forEach((key, value) -> request.put(key, JSONObject.stringToValue(value)));
        return request;
    }

    private JSONObject askLlm(JSONObject request) throws McpClientException {
        try {
            String url = DEFAULT_LLM_URL;
            if (llmConfiguration.getConfigPath() != null) {
                url = new JSONObject(Files.readString(Path.of(llmConfiguration.getConfigPath())))
                        .getJSONObject(llmConfiguration.getProvider()).getString("url");
            }
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                    .timeout(connectivityConfiguration.getRequestTimeout())
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + llmConfiguration.getApiKey())
                    .POST(HttpRequest.BodyPublishers.ofString(request.toString()));
            if (llmConfiguration.getOrganizationId() != null) {
                builder.header("OpenAI-Organization", llmConfiguration.getOrganizationId());
            }
            HttpResponse<String> response = llmClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new McpClientException("LLM answered " + response.statusCode() + ": " + response.body(), null);
            }
            return new JSONObject(response.body()).getJSONArray("choices").getJSONObject(0).getJSONObject("message");
        } catch (IOException | InterruptedException e) {
            throw new McpClientException("LLM request failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        sessionClients.keySet().forEach(key -> sessionClients.remove(key).values().forEach(McpSyncClient::close));
        threadPool.shutdown();
    }
}

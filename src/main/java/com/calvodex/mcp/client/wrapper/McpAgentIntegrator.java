/*
 * Runs an LLM chat loop over MCP tools. Tool discovery goes through McpServerConnector's static
 * state, while this instance keeps a client map for each user and session, opened by the
 * three-argument connectToServers, plus one thread pool shared by MCP transports and the LLM HTTP
 * client. queryLlmWithTools needs an open session; it may first ask the LLM to narrow the tools,
 * then alternates LLM calls and tool calls until a reply has no tool calls. buildRequest hides
 * fields the context resolver can supply, and the call step fills them back in.
 */
package com.calvodex.mcp.client.wrapper;

import com.calvodex.mcp.client.McpServerConnector;
import com.calvodex.mcp.client.config.LlmConfiguration;
import com.calvodex.mcp.client.config.McpConnectivityConfiguration;
import com.calvodex.mcp.client.exception.McpClientException;

import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.net.URI;
import java.net.http.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;

import lombok.Setter;

import org.json.JSONArray;
import org.json.JSONObject;

public class McpAgentIntegrator implements AutoCloseable {

    private final McpConnectivityConfiguration configuration;
    private final LlmConfiguration llmConfiguration;
    private final ThreadPoolExecutor threadPool;
    private final HttpClient llmClient;
    /**
     * Read from the config file on the first LLM call and then kept for the life of the instance,
     * so later edits to that file are not seen.
     */
    private String llmUrl;
    /**
     * The key is userId + ":" + sessionId, for example alice:null when there is no session id; the
     * value maps server name to an initialized client.
     */
    private final Map<String, Map<String, McpSyncClient>> sessionClients = new ConcurrentHashMap<>();
    @Setter
    private BiFunction<String, String, Object> contextValueResolver;
    @Setter
    private Predicate<String> alwaysKeepFieldPredicate;

    public McpAgentIntegrator() {
        this(new McpConnectivityConfiguration.Builder().build(), null);
    }

    public McpAgentIntegrator(McpConnectivityConfiguration configuration, LlmConfiguration llmConfiguration) {
        this.configuration = configuration;
        this.llmConfiguration = llmConfiguration;
        // SynchronousQueue holds no tasks, so once maxPoolSize threads (10 by default) are busy,
        // CallerRunsPolicy runs a task on the submitting thread instead of rejecting it. Threads
        // above the core size (2) end after idleTimeout.
        threadPool = new ThreadPoolExecutor(configuration.getDefaultPoolSize(), configuration.getMaxPoolSize(), configuration.getIdleTimeout().toMillis(),
                TimeUnit.MILLISECONDS, new SynchronousQueue<>(), new ThreadPoolExecutor.CallerRunsPolicy());
        llmClient = HttpClient.newBuilder().executor(threadPool).build();
    }

    public void initialize(String serverConfigPath, String appBaseURI, Map<String, String> customHeaders,
            Map<String, Map<String, String>> toolCallHeaders, Long apiRequestTimeOut) throws McpClientException {
        McpServerConnector.readServerConfiguration(serverConfigPath, appBaseURI, toolCallHeaders, apiRequestTimeOut);
        connectToServers(false, customHeaders);
    }

    /**
     * With reload set, the server file is read again first, so renamed or added servers are picked
     * up; the tool lists are fetched again in both cases.
     */
    public void connectToServers(boolean reload, Map<String, String> customHeaders) throws McpClientException {
        if (reload) McpServerConnector.readServerConfiguration();
        McpServerConnector.loadTools(configuration, threadPool, customHeaders);
    }

    public void connectToServers(String userId, Long sessionId, Map<String, String> customHeaders) throws McpClientException {
        // Closes any clients already held under the same key, so reconnecting does not leave the
        // old ones open.
        disconnectFromServers(userId, sessionId);
        // If connectAll throws, nothing is stored and the key stays absent.
        sessionClients.put(userId + ":" + sessionId, McpServerConnector.connectAll(configuration, threadPool, customHeaders));
    }

    public void disconnectFromServers(String userId, Long sessionId) {
        Map<String, McpSyncClient> clients = sessionClients.remove(userId + ":" + sessionId);
        if (clients != null) clients.values().forEach(McpSyncClient::close);
    }

    public List<McpSchema.Tool> getAvailableTools() {
        // Flattens every server's tools into one list; tools with the same name from different
        // servers all appear.
        return McpServerConnector.getServerTools().values().stream().flatMap(List::stream).toList();
    }

    /**
     * Returns the final assistant message. It requires a session opened with the same userId and
     * sessionId, and tools is the offered set: a call to any other name becomes an error result
     * rather than an exception.
     */
    public JSONObject queryLlmWithTools(JSONArray messages, String context, List<McpSchema.Tool> tools, String userId, Long sessionId,
            boolean isToolFilteringRequired, Function<List<String>, String> dynamicPromptFunction,
            Function<JSONObject, String> dynamicPIIHandlingFunction, BiFunction<String, String, String> argsPreprocessor,
            BiFunction<String, String, String> resultPostprocessor, BiFunction<String, JSONObject, String> toolFailureInterceptor,
            HashMap<String, String> extraConfig) throws McpClientException {
        Map<String, McpSyncClient> clients = sessionClients.get(userId + ":" + sessionId);
        if (clients == null) throw new McpClientException("No connection for this session", null);
        // Filtering runs only when it is requested and more tools are offered than
        // toolTriggerCount: with the default of 20, 21 tools trigger it and 20 do not.
        if (isToolFilteringRequired && tools.size() > configuration.getToolTriggerCount()) {
            JSONArray filtering = new JSONArray().put(message("system", "Answer with the JSON array of the names of the tools needed."));
            messages.forEach(filtering::put);
            // tool_choice none makes the LLM answer in content, which must be a JSON array of
            // names; any other content throws JSONException out of this method.
            JSONObject reply = askLlm(buildRequest(filtering, tools, context, extraConfig).put("tool_choice", "none"));
            List<Object> needed = new JSONArray(reply.getString("content")).toList();
            tools = tools.stream().filter(tool -> needed.contains(tool.name())).toList();
        }
        JSONArray conversation = new JSONArray();
        // The prompt function sees the names that remain after filtering, and its text is placed
        // ahead of the caller's messages.
        if (dynamicPromptFunction != null) conversation.put(message("system", dynamicPromptFunction.apply(tools.stream().map(McpSchema.Tool::name).toList())));
        messages.forEach(conversation::put);
        // Ends only when a reply carries no tool_calls; there is no cap on the number of rounds.
        while (true) {
            JSONObject reply = askLlm(buildRequest(conversation, tools, context, extraConfig));
            JSONArray toolCalls = reply.optJSONArray("tool_calls", new JSONArray());
            if (toolCalls.isEmpty()) return reply;
            // The assistant message holding the tool_calls has to come before the tool messages
            // that answer it.
            conversation.put(reply);
            for (Object toolCall : toolCalls) {
                JSONObject function = ((JSONObject) toolCall).getJSONObject("function");
                String name = function.getString("name");
                String content;
                try {
                    // A name outside the offered tools throws NoSuchElementException, which the
                    // catch below turns into an error result.
                    McpSchema.Tool tool = tools.stream().filter(offered -> offered.name().equals(name)).findFirst().orElseThrow();
                    String arguments = function.getString("arguments");
                    // The preprocessor returns replacement argument text. In the test, replacing 2
                    // with 20 turns {"a":2,"b":3} into a=20, so add yields 23.
                    JSONObject args = new JSONObject(argsPreprocessor == null ? arguments : argsPreprocessor.apply(name, arguments));
                    // Fills fields the LLM left out, usually the ones buildRequest hid, from the
                    // resolver; putOpt skips null values.
                    for (String field : properties(tool).keySet()) {
                        if (!args.has(field) && contextValueResolver != null) args.putOpt(field, contextValueResolver.apply(context, field));
                    }
                    // Finds the owning server by searching the connector's current lists for an
                    // equal Tool; a tool that is no longer listed throws and becomes an error
                    // result.
                    String server = McpServerConnector.getServerTools().entrySet().stream()
                            .filter(entry -> entry.getValue().contains(tool)).findFirst().orElseThrow().getKey();
                    McpSchema.CallToolResult result = clients.get(server).callTool(new McpSchema.CallToolRequest(name, args.toMap(), null));
                    String text = "";
                    // Only text parts are joined; other content kinds are skipped.
                    for (McpSchema.Content item : result.content()) if (item instanceof McpSchema.TextContent textContent) text += textContent.text();
                    // A result flagged isError takes the same error path as an exception, with its
                    // text as the message.
                    if (Boolean.TRUE.equals(result.isError())) throw new IllegalStateException(text);
                    content = resultPostprocessor == null ? text : resultPostprocessor.apply(name, text);
                } catch (RuntimeException e) {
                    JSONObject error = new JSONObject().put("error", e.getMessage());
                    // Without an interceptor the content is {"error": message} as text; the
                    // interceptor gets the tool name and that object.
                    content = toolFailureInterceptor == null ? error.toString() : toolFailureInterceptor.apply(name, error);
                }
                // tool_call_id ties the result to the id of the call it answers.
                JSONObject toolMessage = message("tool", content).put("tool_call_id", ((JSONObject) toolCall).getString("id"));
                // The PII function gets the whole tool message, error results included, and its
                // return value replaces the content.
                if (dynamicPIIHandlingFunction != null) toolMessage.put("content", dynamicPIIHandlingFunction.apply(toolMessage));
                conversation.put(toolMessage);
            }
        }
    }

    private static JSONObject message(String role, String content) {
        return new JSONObject().put("role", role).put("content", content);
    }

    /**
     * Reads the schema's properties; a schema without them gives an empty object, so no field is
     * hidden or filled.
     */
    private static JSONObject properties(McpSchema.Tool tool) {
        return new JSONObject(tool.inputSchema()).optJSONObject("properties", new JSONObject());
    }

    /**
     * Builds a chat-completions body: model, messages, max_tokens and reasoning_effort (putOpt
     * drops null), one function entry per tool, and then extraConfig, which can overwrite any of
     * these keys.
     */
    private JSONObject buildRequest(JSONArray messages, List<McpSchema.Tool> tools, String context, Map<String, String> extraConfig) {
        JSONObject request = new JSONObject().put("model", llmConfiguration.getModel()).put("messages", messages)
                .putOpt("max_tokens", llmConfiguration.getMaxTokens()).putOpt("reasoning_effort", llmConfiguration.getReasoningEffort());
        for (McpSchema.Tool tool : tools) {
            JSONObject parameters = new JSONObject(tool.inputSchema());
            List<Object> required = parameters.optJSONArray("required", new JSONArray()).toList();
            for (String field : properties(tool).keySet()) {
                // Hides a field when the resolver gives non-null and the keep predicate is absent
                // or rejects it. For example, with context acme and a resolver returning acme for
                // tenant, whoami is offered without tenant unless the predicate accepts tenant.
                if (contextValueResolver != null && contextValueResolver.apply(context, field) != null
                        && (alwaysKeepFieldPredicate == null || !alwaysKeepFieldPredicate.test(field))) {
                    parameters.getJSONObject("properties").remove(field);
                    // Also dropped from required, so the LLM is never told to supply a field it
                    // cannot see.
                    required.remove(field);
                }
            }
            parameters.put("required", required);
            request.append("tools", new JSONObject().put("type", "function").put("function", new JSONObject().put("name", tool.name())
                    .put("description", tool.description()).put("parameters", parameters)));
        }
        // stringToValue turns "5" into a number and "true" into a boolean, and keeps "none" as a
        // string.
        if (extraConfig != null) extraConfig.forEach((key, value) -> request.put(key, JSONObject.stringToValue(value)));
        return request;
    }

    private JSONObject askLlm(JSONObject request) throws McpClientException {
        try {
            String path = llmConfiguration.getConfigPath();
            // Without configPath, the public OpenAI chat-completions endpoint is used; otherwise
            // the url under the provider key, as in {"openai": {"url": ...}}.
            if (llmUrl == null) llmUrl = path == null ? "https://api.openai.com/v1/chat/completions"
                    : new JSONObject(Files.readString(Path.of(path))).getJSONObject(llmConfiguration.getProvider()).getString("url");
            // The LLM call reuses the MCP requestTimeout, which is 60 seconds by default.
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(llmUrl)).timeout(configuration.getRequestTimeout())
                    .header("Content-Type", "application/json").header("Authorization", "Bearer " + llmConfiguration.getApiKey());
            if (llmConfiguration.getOrganizationId() != null) builder.header("OpenAI-Organization", llmConfiguration.getOrganizationId());
            HttpResponse<String> response = llmClient.send(builder.POST(HttpRequest.BodyPublishers.ofString(request.toString())).build(),
                    HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 becomes a checked failure carrying only the code.
            if (response.statusCode() != 200) throw new McpClientException("LLM answered " + response.statusCode(), null);
            // Only the first choice's message is used.
            return new JSONObject(response.body()).getJSONArray("choices").getJSONObject(0).getJSONObject("message");
        } catch (IOException | InterruptedException e) {
            throw new McpClientException(e.toString(), e);
        }
    }

    @Override
    public void close() {
        sessionClients.values().forEach(clients -> clients.values().forEach(McpSyncClient::close));
        threadPool.shutdown();
    }
}

/*
 * Keeps process-wide static state for reaching MCP servers: the stored settings, the
 * server-name-to-URL map read from a JSON file, and the tool lists from the last load. The
 * four-argument readServerConfiguration has to run first, because the no-argument read and
 * connectAll use the fields it sets. loadTools calls connectAll to open one initialized client per
 * server, lists each server's tools, closes the clients and then replaces serverTools. connectAll
 * also hands back clients that the caller keeps open, as McpAgentIntegrator does for sessions.
 */
package com.calvodex.mcp.client;

import com.calvodex.mcp.client.config.McpConnectivityConfiguration;
import com.calvodex.mcp.client.exception.McpClientException;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Executor;

import lombok.Getter;

import org.json.JSONObject;

public class McpServerConnector {

    private static String serverConfigPath;
    private static String appBaseURI;
    /**
     * Maps a tool name to the headers (name to value) that are added only to tools/call requests
     * for that tool; a null argument is stored as an empty map.
     */
    private static Map<String, Map<String, String>> toolCallHeaders;
    /**
     * Seconds; null leaves the shared request builder without a timeout.
     */
    private static Long apiRequestTimeOut;
    /**
     * Holds server names in the order of the config file; it is replaced only after a full read
     * succeeds, so a read that throws keeps the previous map.
     */
    private static Map<String, String> serverUrls = Map.of();
    /**
     * Server name to the tools it listed on the last load that succeeded; empty until loadTools
     * completes.
     */
    @Getter
    private static Map<String, List<McpSchema.Tool>> serverTools = Map.of();

    public static void readServerConfiguration(String configPath, String baseURI, Map<String, Map<String, String>> callHeaders,
            Long requestTimeOut) throws McpClientException {
        serverConfigPath = configPath;
        appBaseURI = baseURI;
        toolCallHeaders = callHeaders == null ? Map.of() : callHeaders;
        apiRequestTimeOut = requestTimeOut;
        readServerConfiguration();
    }

    public static void readServerConfiguration() throws McpClientException {
        Map<String, String> urls = new LinkedHashMap<>();
        try {
            // The file must hold a top-level mcpServers object whose entries each have a url; a
            // missing key throws JSONException, which is not caught here.
            JSONObject servers = new JSONObject(Files.readString(Path.of(serverConfigPath))).getJSONObject("mcpServers");
            for (String name : servers.keySet()) {
                String url = servers.getJSONObject(name).getString("url");
                urls.put(name, appBaseURI == null ? url : URI.create(appBaseURI).resolve(url).toString());
            }
        } catch (IOException e) {
            throw new McpClientException("Cannot read " + serverConfigPath, e);
        }
        serverUrls = urls;
    }

    /**
     * Returns tool name to description in the order the server listed them; an unknown server
     * gives an empty map.
     */
    public static Map<String, String> getAvailableTools(String serverName) {
        Map<String, String> tools = new LinkedHashMap<>();
        serverTools.getOrDefault(serverName, List.of()).forEach(tool -> tools.put(tool.name(), tool.description()));
        return tools;
    }

    /**
     * Clients live only long enough to list tools. The finally block closes all of them even when
     * a listTools call throws, and serverTools changes only when every listing succeeds.
     */
    public static void loadTools(McpConnectivityConfiguration configuration, Executor pool, Map<String, String> customHeaders)
            throws McpClientException {
        Map<String, McpSyncClient> clients = connectAll(configuration, pool, customHeaders);
        Map<String, List<McpSchema.Tool>> tools = new HashMap<>();
        try {
            clients.forEach((server, client) -> tools.put(server, client.listTools().tools()));
        } finally {
            clients.values().forEach(McpSyncClient::close);
        }
        serverTools = tools;
    }

    /**
     * Returns server name to initialized client, and the caller must close them. If one server
     * fails, nothing is returned: that client and every client opened before it are closed first.
     */
    public static Map<String, McpSyncClient> connectAll(McpConnectivityConfiguration configuration, Executor pool,
            Map<String, String> customHeaders) throws McpClientException {
        // One builder is shared by every server's transport and carries the custom headers and the
        // optional timeout; for example, 10 gives a 10-second limit per request.
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder();
        if (customHeaders != null) customHeaders.forEach(requestBuilder::header);
        if (apiRequestTimeOut != null) requestBuilder.timeout(Duration.ofSeconds(apiRequestTimeOut));
        Map<String, McpSyncClient> clients = new HashMap<>();
        for (Map.Entry<String, String> server : serverUrls.entrySet()) {
            URI uri = URI.create(server.getValue());
            McpSyncClient client = McpClient.sync(HttpClientStreamableHttpTransport.builder(uri.getScheme() + "://" + uri.getRawAuthority())
                    .endpoint(uri.getRawPath()).clientBuilder(HttpClient.newBuilder().executor(pool))
                    .connectTimeout(configuration.getConnectionTimeout()).requestBuilder(requestBuilder)
                    .addHttpRequestCustomizer((builder, method, endpoint, body, context) -> {
                        // Runs for every outgoing request; a request without a body is parsed as
                        // an empty object, so only JSON-RPC bodies whose method is tools/call get
                        // per-tool headers.
                        JSONObject message = new JSONObject(body == null ? "{}" : body);
                        if (message.optString("method").equals("tools/call")) {
                            // setHeader replaces a header of the same name. For example, {whoami:
                            // {X-User: tool-user}} overrides a session's X-User: alice on whoami
                            // calls only.
                            toolCallHeaders.getOrDefault(message.getJSONObject("params").getString("name"), Map.of()).forEach(builder::setHeader);
                        }
                    }).build())
                    .requestTimeout(configuration.getRequestTimeout()).initializationTimeout(configuration.getInitializationTimeout()).build();
            try {
                client.initialize();
            } catch (RuntimeException e) {
                client.close();
                clients.values().forEach(McpSyncClient::close);
                // Walks to the innermost cause so that the message reports the underlying failure,
                // such as a refused connection, instead of a wrapper.
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                throw new McpClientException(uri + ": " + cause.getMessage(), e);
            }
            clients.put(server.getKey(), client);
        }
        return clients;
    }
}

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * What every agent shares: the server configuration of the last initialize and the tools that each
 * server listed at its last load.
 */
public class McpServerConnector {

    private static String serverConfigPath;
    private static String appBaseURI;
    private static Map<String, Map<String, String>> toolCallHeaders;
    private static Long apiRequestTimeOut;
    private static Map<String, String> serverUrls = Map.of();
    private static Map<String, List<McpSchema.Tool>> serverTools = Map.of();

    private McpServerConnector() {
    }

    public static synchronized void readServerConfiguration(String configPath, String baseURI,
                                                            Map<String, Map<String, String>> callHeaders,
                                                            Long requestTimeOut) throws McpClientException {
        serverConfigPath = configPath;
        appBaseURI = baseURI;
        toolCallHeaders = callHeaders;
        apiRequestTimeOut = requestTimeOut;
        readServerConfiguration();
    }

    /** Reads the configuration file of the last initialize again. */
    public static synchronized void readServerConfiguration() throws McpClientException {
        Map<String, String> urls = new LinkedHashMap<>();
        try {
            JSONObject servers = new JSONObject(Files.readString(Path.of(serverConfigPath))).getJSONObject("mcpServers");
            for (String name : servers.keySet()) {
                String url = servers.getJSONObject(name).getString("url");
                urls.put(name, appBaseURI == null ? url : URI.create(appBaseURI).resolve(url).toString());
            }
        } catch (IOException e) {
            throw new McpClientException("Cannot read server configuration " + serverConfigPath, e);
        }
        serverUrls = urls;
    }

    public static Map<String, String> getServerUrls() {
        return serverUrls;
    }

    public static Map<String, List<McpSchema.Tool>> getServerTools() {
        return serverTools;
    }

    public static void setServerTools(Map<String, List<McpSchema.Tool>> tools) {
        serverTools = tools;
    }

    public static Map<String, String> getAvailableTools(String serverName) {
        Map<String, String> tools = new LinkedHashMap<>();
        serverTools.getOrDefault(serverName, List.of()).forEach(tool -> tools.put(tool.name(), tool.description()));
        return tools;
    }

    /** Opens and initializes a connection; one that fails is closed. */
    public static McpSyncClient connect(String url, McpConnectivityConfiguration configuration, Executor pool,
                                        Map<String, String> customHeaders) throws McpClientException {
        URI uri = URI.create(url);
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder();
        if (customHeaders != null) customHeaders.forEach(requestBuilder::header);
        if (apiRequestTimeOut != null) requestBuilder.timeout(Duration.ofSeconds(apiRequestTimeOut));
        Map<String, Map<String, String>> callHeaders = toolCallHeaders;
        HttpClientStreamableHttpTransport transport = HttpClientStreamableHttpTransport
                .builder(uri.getScheme() + "://" + uri.getRawAuthority())
                .endpoint(uri.getRawPath())
                .clientBuilder(HttpClient.newBuilder().executor(pool))
                .connectTimeout(configuration.getConnectionTimeout())
                .requestBuilder(requestBuilder)
                .httpRequestCustomizer((builder, method, endpoint, body, context) -> {
                    if (body != null && callHeaders != null) {
                        JSONObject message = new JSONObject(body);
                        if ("tools/call".equals(message.optString("method"))) {
                            Map<String, String> headers = callHeaders.get(message.getJSONObject("params").getString("name"));
                            if (headers != null) headers.forEach(builder::setHeader);
                        }
                    }
                })
                .build();
        McpSyncClient client = McpClient.sync(transport)
                .requestTimeout(configuration.getRequestTimeout())
                .initializationTimeout(configuration.getInitializationTimeout())
                .build();
        try {
            client.initialize();
            return client;
        } catch (RuntimeException e) {
            client.close();
            Throwable cause = e;
            while (cause.getCause() != null) cause = cause.getCause();
            throw new McpClientException("Cannot connect to " + url + ": " + cause.getMessage(), e);
        }
    }
}

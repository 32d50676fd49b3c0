package com.calvodex.mcp.client.config;

import java.time.Duration;

public class McpConnectivityConfiguration {

    private int defaultPoolSize = 2;
    private int maxPoolSize = 10;
    private Duration idleTimeout = Duration.ofSeconds(60);
    private Duration connectionTimeout = Duration.ofSeconds(10);
    private Duration requestTimeout = Duration.ofSeconds(60);
    private Duration initializationTimeout = Duration.ofSeconds(30);
    private int toolTriggerCount = 20;

    public int getDefaultPoolSize() {
        return defaultPoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public Duration getIdleTimeout() {
        return idleTimeout;
    }

    public Duration getConnectionTimeout() {
        return connectionTimeout;
    }

    public Duration getRequestTimeout() {
        return requestTimeout;
    }

    public Duration getInitializationTimeout() {
        return initializationTimeout;
    }

    public int getToolTriggerCount() {
        return toolTriggerCount;
    }

    public static class Builder {

        private final McpConnectivityConfiguration configuration = new McpConnectivityConfiguration();

        public Builder defaultPoolSize(int defaultPoolSize) {
            configuration.defaultPoolSize = defaultPoolSize;
            return this;
        }

        public Builder maxPoolSize(int maxPoolSize) {
            configuration.maxPoolSize = maxPoolSize;
            return this;
        }

        public Builder idleTimeout(Duration idleTimeout) {
            configuration.idleTimeout = idleTimeout;
            return this;
        }

        public Builder connectionTimeout(Duration connectionTimeout) {
            configuration.connectionTimeout = connectionTimeout;
            return this;
        }

        public Builder requestTimeout(Duration requestTimeout) {
            configuration.requestTimeout = requestTimeout;
            return this;
        }

        public Builder initializationTimeout(Duration initializationTimeout) {
            configuration.initializationTimeout = initializationTimeout;
            return this;
        }

        public Builder toolTriggerCount(int toolTriggerCount) {
            configuration.toolTriggerCount = toolTriggerCount;
            return this;
        }

        public McpConnectivityConfiguration build() {
            return configuration;
        }
    }
}

package com.calvodex.mcp.client.config;

import java.time.Duration;

public record McpConnectivityConfiguration(int defaultPoolSize, int maxPoolSize, Duration idleTimeout, Duration connectionTimeout,
                                           Duration requestTimeout, Duration initializationTimeout, int toolTriggerCount) {

    public static class Builder {

        private int defaultPoolSize = 2;
        private int maxPoolSize = 10;
        private Duration idleTimeout = Duration.ofSeconds(60);
        private Duration connectionTimeout = Duration.ofSeconds(10);
        private Duration requestTimeout = Duration.ofSeconds(60);
        private Duration initializationTimeout = Duration.ofSeconds(30);
        private int toolTriggerCount = 20;

        public Builder defaultPoolSize(int defaultPoolSize) {
            this.defaultPoolSize = defaultPoolSize;
            return this;
        }

        public Builder maxPoolSize(int maxPoolSize) {
            this.maxPoolSize = maxPoolSize;
            return this;
        }

        public Builder idleTimeout(Duration idleTimeout) {
            this.idleTimeout = idleTimeout;
            return this;
        }

        public Builder connectionTimeout(Duration connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        public Builder requestTimeout(Duration requestTimeout) {
            this.requestTimeout = requestTimeout;
            return this;
        }

        public Builder initializationTimeout(Duration initializationTimeout) {
            this.initializationTimeout = initializationTimeout;
            return this;
        }

        public Builder toolTriggerCount(int toolTriggerCount) {
            this.toolTriggerCount = toolTriggerCount;
            return this;
        }

        public McpConnectivityConfiguration build() {
            return new McpConnectivityConfiguration(defaultPoolSize, maxPoolSize, idleTimeout, connectionTimeout, requestTimeout,
                    initializationTimeout, toolTriggerCount);
        }
    }
}

/*
 * Connection settings built with the Lombok builder, where unset fields keep their defaults. Pool
 * sizes and idle time size the integrator's thread pool, the durations bound connecting, requests
 * and initialization, and toolTriggerCount is the tool count above which filtering starts.
 */
package com.calvodex.mcp.client.config;

import java.time.Duration;

import lombok.Getter;

@Getter
@lombok.Builder(builderClassName = "Builder")
public class McpConnectivityConfiguration {

    @lombok.Builder.Default
    private int defaultPoolSize = 2;
    @lombok.Builder.Default
    private int maxPoolSize = 10;
    @lombok.Builder.Default
    private Duration idleTimeout = Duration.ofSeconds(60);
    @lombok.Builder.Default
    private Duration connectionTimeout = Duration.ofSeconds(10);
    @lombok.Builder.Default
    private Duration requestTimeout = Duration.ofSeconds(60);
    @lombok.Builder.Default
    private Duration initializationTimeout = Duration.ofSeconds(30);
    @lombok.Builder.Default
    private int toolTriggerCount = 20;

    /**
     * The explicit public constructor allows new Builder(), as the integrator uses.
     */
    public static class Builder {

        public Builder() {
        }
    }
}

/*
 * LLM settings used by McpAgentIntegrator: provider picks the url entry in the configPath file,
 * and a null maxTokens or reasoningEffort is left out of requests.
 */
package com.calvodex.mcp.client.config;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LlmConfiguration {

    private String provider;
    private String apiKey;
    private String organizationId;
    private String model;
    private Integer maxTokens;
    private String configPath;
    private String reasoningEffort;
}

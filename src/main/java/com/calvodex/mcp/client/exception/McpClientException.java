/*
 * Checked failure with a message and a cause; some callers pass a null cause.
 */
package com.calvodex.mcp.client.exception;

public class McpClientException extends Exception {

    public McpClientException(String message, Throwable cause) {
        super(message, cause);
    }
}

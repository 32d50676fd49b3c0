/*
 * Stand-in for an MCP server, for the tests and the example: a real MCP server made with the MCP
 * SDK's server in embedded Tomcat, endpoint /mcp, with the tools "add" and "whoami". The SDK
 * answers a call that lacks a required argument with an isError result.
 */
package stubs;

import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.transport.HttpServletStreamableServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

public class McpStubServer {

    public static Tomcat start(int port) throws LifecycleException {
        HttpServletStreamableServerTransportProvider transport = HttpServletStreamableServerTransportProvider.builder()
                .mcpEndpoint("/mcp")
                .contextExtractor(request -> McpTransportContext.create(Map.of("user", String.valueOf(request.getHeader("X-User")))))
                .build();
        McpServer.sync(transport).capabilities(McpSchema.ServerCapabilities.builder().tools(false).build())
                .toolCall(tool("add", "Adds the numbers a and b", Map.of("a", Map.of("type", "number"), "b", Map.of("type", "number"))),
                        (exchange, request) -> McpSchema.CallToolResult.builder().addTextContent(new BigDecimal(
                                request.arguments().get("a").toString()).add(new BigDecimal(request.arguments().get("b").toString())).toString()).build())
                .toolCall(tool("whoami", "Names the tenant and the calling user", Map.of("tenant", Map.of("type", "string"))),
                        (exchange, request) -> McpSchema.CallToolResult.builder().addTextContent("tenant=" + request.arguments().get("tenant")
                                + " user=" + exchange.transportContext().get("user")).build())
                .build();
        Tomcat tomcat = new Tomcat();
        tomcat.setPort(port);
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "mcp", transport).setAsyncSupported(true);
        context.addServletMappingDecoded("/*", "mcp");
        tomcat.getConnector();
        tomcat.start();
        return tomcat;
    }

    private static McpSchema.Tool tool(String name, String description, Map<String, Object> properties) {
        List<String> required = name.equals("add") ? List.of("a", "b") : List.of();
        return McpSchema.Tool.builder().name(name).description(description)
                .inputSchema(new McpSchema.JsonSchema("object", properties, required, null, null, null)).build();
    }

    public static void main(String[] args) throws LifecycleException {
        start(Integer.parseInt(args[0])).getServer().await();
    }
}

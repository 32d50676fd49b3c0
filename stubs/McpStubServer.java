/* Stand-in for an MCP server: the MCP SDK's server in embedded Tomcat, with the tools add and whoami. */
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
        HttpServletStreamableServerTransportProvider transport = HttpServletStreamableServerTransportProvider.builder().mcpEndpoint("/mcp")
                .contextExtractor(request -> McpTransportContext.create(Map.of("user", String.valueOf(request.getHeader("X-User"))))).build();
        Map<String, Object> number = Map.of("type", "number");
        McpServer.sync(transport)
                .toolCall(tool("add", Map.of("a", number, "b", number), List.of("a", "b")), (exchange, request) -> result(
                        new BigDecimal(request.arguments().get("a").toString()).add(new BigDecimal(request.arguments().get("b").toString()))))
                .toolCall(tool("whoami", Map.of("tenant", Map.of("type", "string")), List.of()), (exchange, request) -> result(
                        "tenant=" + request.arguments().get("tenant") + " user=" + exchange.transportContext().get("user")))
                .build();
        Tomcat tomcat = new Tomcat();
        tomcat.setPort(port);
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "mcp", transport).setAsyncSupported(true);
        context.addServletMapping("/*", "mcp");
        tomcat.getConnector();
        tomcat.start();
        return tomcat;
    }

    private static McpSchema.Tool tool(String name, Map<String, Object> properties, List<String> required) {
        return McpSchema.Tool.builder(name, Map.of("type", "object", "properties", properties, "required", required))
                .description(name + " tool").build();
    }

    private static McpSchema.CallToolResult result(Object text) {
        return McpSchema.CallToolResult.builder().addTextContent(text.toString()).build();
    }

    public static void main(String[] args) throws LifecycleException {
        start(Integer.parseInt(args[0])).getServer().await();
    }
}

/*
 * Holds the OpenAPI definition for the REST API: its title, description, version, and the
 * /logeye/rest/ server base that generated docs list.
 */
package zalmerio.middleware.rest;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;
import io.swagger.v3.oas.annotations.servers.Server;

import jakarta.ws.rs.Path;

@OpenAPIDefinition(
        servers = {
            @Server(url = "/logeye/rest/")
        },
        info = @Info(title = "XPLG", description = "REST API docs", version = "v1.0"))
@Path("void")
public class OpenApiConfigResource {
}

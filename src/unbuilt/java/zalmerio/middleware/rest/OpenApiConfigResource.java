/*
 * Carries the OpenAPI definition that names /logeye/rest/ as the server base URL.
 */
package zalmerio.middleware.rest;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.servers.Server;

import jakarta.ws.rs.Path;

@OpenAPIDefinition(servers = {@Server(url = "/logeye/rest/")})
@Path("void")
public class OpenApiConfigResource {

}

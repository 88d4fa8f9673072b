/*
 * Registered mapper for JSON parse errors, reusing the base mapper's 400 response.
 */
package zalmerio.middleware.rest.exceptionmappers;

import com.fasterxml.jackson.core.JsonParseException;

import jakarta.ws.rs.ext.Provider;

@Provider
public class JacksonJsonParseExceptionMapper extends
    JacksonGeneralExceptionMapper<JsonParseException> {
}

/*
 * Registered mapper for unrecognized JSON fields met during binding, answered with the shared 400
 * response.
 */
package zalmerio.middleware.rest.exceptionmappers;

import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;

import jakarta.ws.rs.ext.Provider;

@Provider
public class JacksonUnrecognizedPropertyExceptionMapper
    extends JacksonGeneralExceptionMapper<UnrecognizedPropertyException> {
}

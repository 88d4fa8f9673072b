/*
 * Registered mapper for Jackson processing exceptions that no more specific mapper matches.
 */
package zalmerio.middleware.rest.exceptionmappers;

import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.ws.rs.ext.Provider;

@Provider
public class JacksonJsonProcessingExceptionMapper extends
    JacksonGeneralExceptionMapper<JsonProcessingException> {
}

/*
 * Registered provider that sends any Throwable reaching JAX-RS to the shared 400 response from
 * ExceptionMapperUtil.
 */
package zalmerio.middleware.rest.exceptionmappers;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

@Provider
public class GeneralExceptionMapper implements ExceptionMapper<Throwable> {
  @Override
  public Response toResponse(Throwable throwable) {
    return ExceptionMapperUtil.getMappedResponse(throwable);
  }
}

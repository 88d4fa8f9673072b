/*
 * Adds nothing to CommonSearchParams; it carries only the inherited search configuration.
 */
package zalmerio.middleware.bl.search.pojo;

public class GetMetaParams extends CommonSearchParams {
}

/*
 * Subclass of ModelConfiguration that adds no fields or behavior.
 */
package zalmerio.middleware.bl.commons.configuration;

public class TreeModelConfiguration extends ModelConfiguration
{

}

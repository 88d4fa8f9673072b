/*
 * Holds the property key that names the logs definition file's path.
 */
package zalmerio.eye.site.controllers.setup;

public class SetupPagesConstants {

    public static final String LOGS_DEFINITION_PATH_KEY = "logsDefinitionPath";
    
    
    
}

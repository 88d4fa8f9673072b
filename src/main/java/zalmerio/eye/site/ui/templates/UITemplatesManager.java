/*
 * Loads UI template text by id from the filesystem, preferring the copy under the user folder of
 * the templates directory over the one under the system folder. getInstance hands out one shared
 * instance, and getUITemplate reads the chosen file line by line into a single string, returning
 * an empty string when neither file exists.
 */
package zalmerio.eye.site.ui.templates;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class UITemplatesManager
{
    
    private static final String UI_TEMPLATES_DIR_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/ui/templates/";
    private static final String SYSTEM_TEMPLATES_FOLDER = "system/";
    private static final String USER_TEMPLATES_FOLDER = "user/";
    private static final String UI_TEMPLATE_FILE_EXTENTION = ".txt";
    
    
    private static Logger log = Logger.getLogger(UITemplatesManager.class);
    private static UITemplatesManager current = null;
    
    private UITemplatesManager(){};
    
    public synchronized static UITemplatesManager getInstance()
    {
        // Synchronized, so concurrent first calls still create only one instance.
        if(current == null)
            current = new UITemplatesManager();
        return current;
    }
    
    public String getUITemplate(String templateId)
    {
        // Example: id header is looked for first as conf/ui/templates/user/header.txt under the
        // root path, then as system/header.txt in the same directory.
        String userUITemplatePath = UI_TEMPLATES_DIR_PATH + USER_TEMPLATES_FOLDER + templateId + UI_TEMPLATE_FILE_EXTENTION;
        String systemUITemplatePath = UI_TEMPLATES_DIR_PATH + SYSTEM_TEMPLATES_FOLDER + templateId + UI_TEMPLATE_FILE_EXTENTION;
        File uiTemplateFile = new File(userUITemplatePath);
        if(!uiTemplateFile.exists())
            uiTemplateFile = new File(systemUITemplatePath);
        if(!uiTemplateFile.exists())
        {
            log.error("Failed to load ui template " + templateId);
            return "";
        }
        StringBuffer uiTemplate = new StringBuffer();
        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new FileReader(uiTemplateFile));
            String line = null;
            while ( ( line = br.readLine()) != null)
            {
                uiTemplate.append(line);
                // Each line gets a trailing newline, so the result ends with one even when the
                // file does not, and carriage returns are dropped by readLine.
                uiTemplate.append("\n");
            }
        }
        catch(Exception e)
        {
            // On a read error the text read so far is still returned, not an empty string.
            log.error("Failed to read ui template " + templateId + " from file " + uiTemplateFile.getAbsolutePath(), e);
        }
        finally
        {
            if(br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException e)
                {
                    
                }
            }
        }
        return uiTemplate.toString();
    }

}

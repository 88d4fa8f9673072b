/*
 * Holds what is known about one loaded plugin: its class loader, configuration path, metadata,
 * plugin instance, an optional instance-creating method and the names of its secure fields. The
 * resource loader is the one derived value: unless one is set, it is built from the configuration
 * path the first time it is asked for and then cached. The other members are plain accessors.
 */
package zalmerio.eye.plugin;

import com.zalmerio.plugins.common.interfaces.Plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;

import zalmerio.eye.plugin.loader.DefaultXplgPluginResourceLoader;

public class PluginInfo
{
    private XplgPluginClassLoader xplgPluginClassLoader;
    private XplgPluginResourceLoader resourceLoader;
    private String configurationPath;
    private PluginMetadata pluginMetadata;
    private Plugin plugin;
    /**
     * Stores the createInstance
     method if it has it
     */
    private Method instanceCreatorMethod;

    /**
     * Starts empty rather than null; only the setter can replace it.
     */
    private Collection<String> secureFieldNames = new ArrayList<String>();

    public PluginInfo()
    {
    }

    /**
     * Leaves the resource loader and creator method unset; the resource loader is built later when
     * first requested.
     */
    public PluginInfo(XplgPluginClassLoader xplgPluginClassLoader, String configurationPath, PluginMetadata pluginMetadata, Plugin plugin)
    {
        this.xplgPluginClassLoader = xplgPluginClassLoader;
        this.configurationPath = configurationPath;
        this.pluginMetadata = pluginMetadata;
        this.plugin = plugin;
    }

    public XplgPluginClassLoader getXplgPluginClassLoader()
    {
        return xplgPluginClassLoader;
    }

    public void setXplgPluginClassLoader(XplgPluginClassLoader pXplgPluginClassLoader)
    {
        xplgPluginClassLoader = pXplgPluginClassLoader;
    }

   /**
    * returns the associated resource loader
    * @return
    */
   public XplgPluginResourceLoader getResourceLoader()
   {
      // Once built, the loader is cached, so changing the configuration path afterwards does not
      // affect it; setting it to null makes the next call build a new one.
      if (resourceLoader == null) {
         resourceLoader = new DefaultXplgPluginResourceLoader(getConfigurationPath());
      }
      return resourceLoader;
   }

   /**
    * sets the loader that will be used for the resources
    * @param pResourceLoader
    */
   public void setResourceLoader(XplgPluginResourceLoader pResourceLoader)
   {
      resourceLoader = pResourceLoader;
   }

   public String getConfigurationPath()
    {
        return configurationPath;
    }

    public void setConfigurationPath(String pConfigurationPath)
    {
        configurationPath = pConfigurationPath;
    }

    public PluginMetadata getPluginMetadata()
    {
        return pluginMetadata;
    }

    public void setPluginMetadata(PluginMetadata pPluginMetadata)
    {
        pluginMetadata = pPluginMetadata;
    }

    public Plugin getPlugin()
    {
        return plugin;
    }

    public void setPlugin(Plugin pPlugin)
    {
        plugin = pPlugin;
    }

    /**
     * Requires the metadata to be set, because the check is delegated to it; with the no-argument
     * constructor and no setter call this dereferences null.
     */
    public boolean isSubpartLoaded( PluginKey sectionName )
    {
        return pluginMetadata.isContainSubpart( sectionName );
    }

    public Method getInstanceCreatorMethod()
    {
        // Null unless a creator method was recorded through the setter.
        return instanceCreatorMethod;
    }

    public void setInstanceCreatorMethod(Method pInstanceCreatorMethod)
    {
        instanceCreatorMethod = pInstanceCreatorMethod;
    }

    public Collection<String> getSecureFieldNames()
    {
        return secureFieldNames;
    }

    public void setSecureFieldNames(Collection<String> pSecureFieldNames)
    {
        secureFieldNames = pSecureFieldNames;
    }
}

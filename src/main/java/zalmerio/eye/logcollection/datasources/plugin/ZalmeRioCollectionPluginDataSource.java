package zalmerio.eye.logcollection.datasources.plugin;

import com.zalmerio.logcollection.data.DataPacket;

import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.PluginDataSource;
import zalmerio.eye.logcollection.datasources.ZalmeRioCollectionLinearDataSource;
import zalmerio.eye.plugin.PluginInitializeFailedException;

/**
 * Wraps a PluginDataSource held in lds; setLds rejects any other kind, so the casts below hold
 * once it has run.
 */
public class ZalmeRioCollectionPluginDataSource extends
		ZalmeRioCollectionLinearDataSource {

	/**
	 * Plugin data sources provide no data packets here
	 */
	public DataPacket getNextPacket(LinearDataSource ds, DataSourceResult dsr) {
		return null;
	}

    /**
     * check if the data source is connected
     * @return true if connected
     */
    public boolean isConnected() {
        // With no data source set, the plugin counts as not connected.
        if (lds != null) {
            PluginDataSource pds = (PluginDataSource) lds;
            return pds.isConnected();
        }
        return false;
    }

    /**
	 * Last modified date is not tracked for plugin data sources
	 */
	public void updateLastModified() {
	}

    /**
     * set linear data source
     * @param lds linear data sorce
     */
	public void setLds(LinearDataSource lds) {
        // A null lds fails this test and then throws a NullPointerException from lds.getClass(),
        // not an IllegalArgumentException.
        if (lds instanceof PluginDataSource) {
            this.lds = lds;
        } else {
            throw new IllegalArgumentException("Data Source instance must be PluginDataSource, instead of: " + lds.getClass());
        }
	}

    /**
     * Initialize plugin data source
     */
    @Override
    public void init() {
        if (lds instanceof PluginDataSource) {
            PluginDataSource pluginDataSource = (PluginDataSource) lds;
            // A failed plugin init is only logged, so the caller goes on with an uninitialized
            // source and must check isConnected.
            try {
                pluginDataSource.init();
            } catch (PluginInitializeFailedException e) {
                log.error("Couldn't initialize plugin data source: " + pluginDataSource.getPluginKey());
            }
        }
	}

    /**
     * Mark plugin data source as closed
     */
    @Override
    public void close() {
        // Closing only sets a flag on the plugin; nothing is released here.
        if (lds instanceof PluginDataSource) {
            PluginDataSource pluginDataSource = (PluginDataSource) lds;
            pluginDataSource.setClosed(true);
        }
    }

}

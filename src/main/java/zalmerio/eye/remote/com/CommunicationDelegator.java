/*
 * Picks, for each remote data source, whether its proxy reader talks over the HTTP wrapper or the
 * messaging wrapper. The choice is made by useOld, which compares a configured build threshold
 * with the build number reported by the remote account's node. The result is cached by remote
 * account id and expires after the configured number of seconds (default 3600), so the remote
 * build query is not repeated for that account while the entry lives.
 */
package zalmerio.eye.remote.com;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.remote.RemoteLogDataSource;

public class CommunicationDelegator
{
	static Logger log = Logger.getLogger(CommunicationDelegator.class);

	public static Cache<String, Boolean> cache = CacheBuilder.newBuilder().expireAfterWrite(Configuration.getInstance().getPropertiesManager()
					.getPropertyAsInt("proxy.communication.cacheTimeoutInSeconds", 60 * 60), TimeUnit.SECONDS).build();

	public static ProxyDatasourceReaderCommunication createCommunication(RemoteLogDataSource remoteLogDs) throws Exception
	{
		// Cache.get runs the loader only when the account has no live entry, and it wraps loader
		// failures in an ExecutionException, which is one reason this method declares throws
		// Exception.
		boolean useOld = cache.get(remoteLogDs.getRemoteAccountId(), () -> useOld(remoteLogDs.getRemoteAccountId()));
		if (useOld)
		{
			return new HttpComManagerWrapper(remoteLogDs);
		}
		return new MessagingCommunicationWrapper(remoteLogDs);
	}

	/**
	 * Threshold -1 (the default) keeps HTTP and 0 forces messaging. A positive N keeps HTTP only
	 * when the remote build is below N: for N=500, a build of 480 gives HTTP and 520 gives
	 * messaging. A failed lookup returns -2, which is below any positive N, so it also gives HTTP.
	 * Thresholds below -1 match no branch and leave the initial true.
	 */
	public static Boolean useOld(String remoteAccountId)
	{
		int proxyCollectionBuildIndicator = Configuration.getInstance().getPropertiesManager()
						.getPropertyAsInt("proxy.communication.proxyCollectionBuildIndicator", -1);
		boolean useOld = true;
		try
		{
			if (proxyCollectionBuildIndicator == -1)
			{
				useOld = true;
			}
			else if (proxyCollectionBuildIndicator == 0)
			{
				useOld = false;
			}
			else if (proxyCollectionBuildIndicator > 0)
			{
				int buildNumberForRemoteAccount = MessagingCommunicationWrapper.getBuildNumberForRemoteAccount(remoteAccountId);
				useOld = buildNumberForRemoteAccount < proxyCollectionBuildIndicator;
			}
		}
		catch (Exception e)
		{
			log.error("failed to calculate \"useOld\" in remote proxy collection");
		}
		return useOld;
	}

}

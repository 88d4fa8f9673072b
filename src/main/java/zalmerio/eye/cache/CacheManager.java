/*
 * Keeps cached Serializable values in two in-process maps, one per TTL class, and optionally in a
 * redis server reached through a Jedis pool. Writes go through add, which wraps the value in
 * CachedData, may put it in a local map and then stores its bytes in redis with setex. Reads go
 * through getCachedData, which looks in the long-term map, then the short-term map, then redis.
 * The connected flag decides whether redis is used at all and, when false, makes writes go to
 * local memory. It is set by runRedis and cleared when a pool borrow fails. Two daemon timers fire
 * every minute: one drops stale local entries and one re-runs runRedis.
 */
package zalmerio.eye.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.SystemUserConext;

/**
 * CacheManager uses a redis store to maintain a cache, in case redis is not accessible all data
 * will be added and read directly from local memory. Local records are cleaned after a TTL configured with
 * <code>cache.manager.ttl.local.short</code> and <code>cache.manager.ttl.local.long</code>
 * (or the redis TTL values when not connected).
 */
public class CacheManager 
{
	protected static Logger log = Logger.getLogger(CacheManager.class);

	/**
	 * TTL classes in milliseconds, read once from configuration when the enum is loaded: SHORT
	 * defaults to 300000 (5 minutes) and LONG to 7200000 (2 hours). NONE makes add return ""
	 * without caching anything. The value also becomes the redis expiry after division by 1000
	 * into seconds.
	 */
	public static enum CACHE_TTL
	{
		NONE(0), SHORT(Configuration.getInstance().getPropertiesManager().getPropertyAsInt("cache.manager.ttl.redis.short", 300000)), LONG(Configuration.getInstance().getPropertiesManager().getPropertyAsInt("cache.manager.ttl.redis.long",7200000));

		private final int value;

		CACHE_TTL(int value) { this.value = value; }

		public int getValue() { return value; }
	}

	/**
	 * When false, every add returns "" and every get returns null without touching either store.
	 */
	protected  boolean ENABLED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("cache.manager.enabled", true);

	/**
	 * Counts forceCleanCache calls; it is never reset, and the third call sets disableLocalMemory.
	 */
	private int numOfForceCleanCache = 0;
	/**
	 * Once true, add stops writing to the local maps, even while redis is disconnected, so values
	 * then live only in redis.
	 */
	private boolean disableLocalMemory = false;

	private CacheManager() 
	{

	}

	private static CacheManager instance;

	private JedisPool jedisPool;
	/**
	 * Host and port the current pool was built for; runRedis compares them with configuration to
	 * decide whether to rebuild the pool.
	 */
	String redisIp = "";
	int redisPort = -1;

	/**
	 * Local expiry windows in milliseconds, measured from an entry's last access; cleanCache uses
	 * them only while redis is connected or the node is a cluster master or processor.
	 */
	public static final long TTL_LOCAL_LONG_TERM = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("cache.manager.ttl.local.long" ,7200000L);
	public static final long TTL_LOCAL_SHORT_TERM = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("cache.manager.ttl.local.short" ,300000L);

	private Timer clearTimer;
	private Timer checkConnectionTimer;

	/**
	 * True after a successful probe in runRedis and cleared when borrowing a connection fails.
	 * While false, add and getCachedData skip redis and add keeps every value locally.
	 */
	private boolean connected;

	/**
	 * The first call creates the singleton under the class lock and runs init, which starts the
	 * cleanup timer and the first redis check.
	 */
	public static CacheManager getInstance() 
	{
		if (instance == null) 
		{
			synchronized (CacheManager.class) 
			{
				if (instance == null)
				{
					instance = new CacheManager();
					instance.init();
				}
			}
		}

		return instance;
	}

	/**
	 * Local copies keyed by cache key, one map per TTL class; every read or write of them holds
	 * this instance's monitor.
	 */
	private HashMap<String,CachedData> longTermObjects;
	private HashMap<String,CachedData> shortTermObjects;

	/**
	 * Init the cache manager and schedule a job to periodically clean the cache from cache records that reached TTL
	 */
	private void init()
	{
		longTermObjects = new HashMap<String,CachedData>();
		shortTermObjects = new HashMap<String,CachedData>();

		// Daemon timer, so it does not keep the JVM alive; cleanCache first runs one minute after
		// init and then every minute.
		clearTimer = new Timer( true);
		clearTimer.scheduleAtFixedRate(new CleanCacheTask(), 1* 60* 1000, 1* 60* 1000);

		runRedis();
	} 

	/**
	 * Set from configuration on each runRedis call; when true, each probe, redis write and cache
	 * hit is also written to the audit log, with timings for writes and hits.
	 */
	private boolean printRedisStatistics; 

	/**
	 * Reads the redis settings and probes the server, setting connected from the result. With
	 * cache.redis.useRedis false it returns at once: connected stays false, no pool or recheck
	 * timer is created and values are kept only locally. The pool is rebuilt only on the first
	 * call or when host or port changed, and the old pool is closed first.
	 */
	public void runRedis()
	{
		boolean useRedis = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("cache.redis.useRedis",false);

		if (useRedis==false) {
			return;
		}

		String redisIpProp = Configuration.getInstance().getPropertiesManager().getProperty("cache.redis.ip","localhost");
		int redisPortProp = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("cache.redis.port",6379);

		printRedisStatistics = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("cache.redis.printStatistics",false);

		if (jedisPool == null || !redisIp.equals(redisIpProp) || redisPort != redisPortProp)
		{
			redisIp = redisIpProp;
			redisPort = redisPortProp; 

			if (jedisPool != null) {
				jedisPool.close();
			}

			JedisPoolConfig poolConfig = buildPoolConfig();
			jedisPool = new  JedisPool(poolConfig, redisIp, redisPort);
		}

		// test connection
		Jedis jedis = getRedisResource(true);

		// getAnyway is true, so this probe borrows a connection even while connected is false;
		// that is how a restored server is noticed.
		if (jedis != null)
		{
			// Audits only the change from disconnected to connected, not every successful probe.
			if (!connected) {
				AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CONFIGURATION", "caching", "CONFIGURATION", "Connected to redis on port: " + redisPort + " ip: " + redisIp);
			}

			connected = true;

			if (printRedisStatistics) {
				AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "PERFORMANCE", "Redis caching", "PERFORMANCE",
						"Redis info: \n" + jedis.info());
			}

			// Returns the probe connection to the pool.
			jedis.close();

			log.info("Connected to redis on port: " + redisPort + " ip: " + redisIp);	
		}
		else
		{
			log.error("Failed to connect to redis on port: " + redisPort + " ip: " + redisIp);
			connected = false;
		}

		// The recheck timer is created once; from then on CheckConnectionTask calls this method
		// every minute.
		if (checkConnectionTimer == null) {
			checkConnectionTimer = new Timer( true);
			checkConnectionTimer.scheduleAtFixedRate(new CheckConnectionTask(), 1* 60* 1000, 1* 60* 1000);			
		}
	}

	/**
	 * Borrows a pooled connection, or returns null when redis is marked disconnected and getAnyway
	 * is false. Because connected is checked first, the pool is not touched when runRedis returned
	 * early and never built it. A failed borrow clears connected, so later reads and writes skip
	 * redis until the next successful probe.
	 */
	private Jedis getRedisResource(boolean getAnyway)
	{
		if (connected || getAnyway) {
			try{
				return jedisPool.getResource();
			}
			catch (Exception e)
			{
				log.error("couldn't connect to redis", e);
				connected = false;
				return null;				
			}
		}
		else
		{
			return null;
		}

	}

	/**
	 * Pool of up to 128 connections, keeping at least 16 idle. Connections are validated on
	 * borrow, on return and while idle. Idle ones are evicted after one hour, with an eviction run
	 * every 30 minutes. Callers wait when all 128 are in use.
	 */
	private JedisPoolConfig buildPoolConfig() {
		final JedisPoolConfig poolConfig = new JedisPoolConfig();
		poolConfig.setMaxTotal(128);
		poolConfig.setMaxIdle(128);
		poolConfig.setMinIdle(16);
		poolConfig.setTestOnBorrow(true);
		poolConfig.setTestOnReturn(true);
		poolConfig.setTestWhileIdle(true);
		poolConfig.setMinEvictableIdleTimeMillis(3600000L);
		poolConfig.setTimeBetweenEvictionRunsMillis(1800000L);
		poolConfig.setNumTestsPerEvictionRun(3);
		poolConfig.setBlockWhenExhausted(true);
		return poolConfig;
	}

	/**
	 * Add value to the cache 
	 * @param key
	 * @param value
	 */
	public Serializable addLongTerm(String key, Serializable value, boolean storeLocaly, boolean storeLocalOnly)
	{		
		return add(key,value,CACHE_TTL.LONG, true,storeLocalOnly);
	}

	public Serializable addShortTerm(String key, Serializable value, boolean storeLocaly, boolean storeLocalOnly)
	{
		return add(key,value,CACHE_TTL.SHORT, true,storeLocalOnly);
	}

	/**
	 * Wraps value with the current time as its last access and the given TTL class; the private
	 * add then stamps lut. storeLocaly asks for a local copy and storeLocalOnly skips redis. The
	 * result is the setex reply, or "" when nothing was sent to redis.
	 */
	public Serializable add(String key, Serializable value, CACHE_TTL ttl, boolean storeLocaly, boolean storeLocalOnly)
	{
		if (!ENABLED || ttl == CACHE_TTL.NONE) return "";
		CachedData data = new CachedData(value, System.currentTimeMillis(), ttl);

		return add(key, data, storeLocaly, storeLocalOnly, true);
	}

	/**
	 * setLut false is used by the get methods, so re-storing a hit refreshes its last access time
	 * without moving the update time that get(key, span) measures against.
	 */
	private Serializable add(String key, CachedData data, boolean storeLocaly, boolean storeLocalOnly, boolean setLut)
	{
		if (!ENABLED || data.getTtl() == CACHE_TTL.NONE) return "";

		try 
		{
			if (setLut) {
				data.setLut(System.currentTimeMillis());
			}
			
			// && binds tighter than ||, so a value is kept locally when a local copy was requested
			// and cache.redis.useLocalMemory allows it, or whenever redis is disconnected. For
			// example, add(k, v, SHORT, false, false) while disconnected still lands in
			// shortTermObjects. disableLocalMemory overrides both cases.
			if (!disableLocalMemory && (storeLocaly && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("cache.redis.useLocalMemory", true) || !connected))
			{
				//store also in local memory in order to reduce data transfer in case of high load
				synchronized (this) {
					if (data.getTtl() == CACHE_TTL.LONG) {
						longTermObjects.put(key, data);
					} else if (data.getTtl() == CACHE_TTL.SHORT) {
						shortTermObjects.put(key, data);
					}
				}
			}
			
			// Local-only writes stop here; the get methods rely on this so a hit is not rewritten
			// to redis.
			if (storeLocalOnly) {
				return "";
			}

			Jedis jedis = getRedisResource(false);

			if (jedis == null) {
				return "";
			}

			long start = System.currentTimeMillis();

			String s;
			try {
				// Redis expiry is in seconds, so SHORT's default of 300000 ms becomes a setex of
				// 300. The connection goes back to the pool even if setex throws.
				s = jedis.setex(key.getBytes(), data.getTtl().getValue() / 1000, data.getBytes());
			} finally {
				jedis.close();
			}

			if (printRedisStatistics) {
				AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "PERFORMANCE", "Redis caching", "PERFORMANCE",
						"Redis set value for key: " + key + " succeed: " + s  + "in: " + (System.currentTimeMillis()-start) + "ms");
			}

			return s;
		}
		catch (Exception e)
		{
			// Any failure, including serializing the value, is logged and reported as ""; a local
			// copy made above stays.
			log.error("Couldn't add value to Redis key: " + key + " ttl: " + data.getTtl(),e);
			return "";
		}
	}

	/**
	 * Return the cached record associated with this key, validate the updated time of the cached record is between a given span, if not return null
	 * @param key
	 * @param span
	 * @return
	 */
	public Serializable get(String key, long span)
	{		
		if (!ENABLED) return null;

		Serializable retVal = null;

		long start = System.currentTimeMillis();
		
		CachedData cachedData = getCachedData(key);
		
		// span is a maximum age in milliseconds measured from lut. With lut at t and a call at
		// t+500 ms, a span of 1000 returns the value while a span of 100 returns null. A record
		// that is too old is not removed.
		if (cachedData != null && (System.currentTimeMillis() - cachedData.getLut() <= span))
		{
			cachedData.setLastAccessTime(System.currentTimeMillis());
			
			// Re-stores locally only and keeps lut, so the new last access time holds off local
			// cleanup, and a value read from redis gets a local copy when the local-storage
			// condition in add holds.
			add(key, cachedData, true,true,false);

			// For a record read from redis, this is where its payload is first deserialized.
			retVal = cachedData.getObj();

			if (printRedisStatistics) {
				AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "PERFORMANCE", "Redis caching", "PERFORMANCE",
						"Redis get value for key: " + key  + " in: " + (System.currentTimeMillis()-start) + "ms");
			}
		}	

		return retVal;
	}

	/**
	 * Return the cached record associated with this key
	 * @param key
	 * @return
	 */
	public Serializable get(String key)
	{		
		if (!ENABLED) return null;

		Serializable retVal = null;

		long start = System.currentTimeMillis();
	
		// Same lookup as get(key, span) but with no age limit; any failure is logged and yields
		// null.
		try 
		{
			CachedData cachedData = getCachedData(key);
			
			if (cachedData == null) {
				return null;
			}
			
			cachedData.setLastAccessTime(System.currentTimeMillis());
			add(key, cachedData, true,true,false);
			
			retVal = cachedData.getObj();
			
			if (printRedisStatistics) {
				AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "PERFORMANCE", "Redis caching", "PERFORMANCE",
						"Redis get value for key: " + key  + " in: " + (System.currentTimeMillis()-start) + "ms");
			}
		}
		catch (Exception e)
		{
			log.error("Couldn't reading value from Redis key: " + key,e);
		}

		return retVal;
	}

	/**
	 * Returns the first hit from longTermObjects, then shortTermObjects, then redis, or null. Each
	 * map lookup holds the monitor only for that lookup. A redis hit is not put in a map here, and
	 * its CachedData keeps the value serialized.
	 */
	private CachedData getCachedData(String key) 
	{
		if (!ENABLED) return null;
		
		CachedData retVal = null;
		byte[] serData = null;

		try 
		{
			synchronized (this) { retVal = longTermObjects.get(key); }

			if (retVal == null)
			{
				synchronized (this) { retVal = shortTermObjects.get(key); }
				
				if (retVal == null)
				{				
					Jedis jedis = getRedisResource(false);
	
					if (jedis != null) {
						try {
						serData = jedis.get(key.getBytes());
						
						if (serData != null) {
							retVal = new CachedData(serData);
						}
						
						} finally {
						jedis.close();
						}
					}
					
					
				}
			}

		}
		catch (Exception e)
		{
			log.error("Couldn't reading value from Redis key: " + key,e);
		}

		return retVal;
	}


	public boolean isConnected() {
		return connected;
	}

	/**
	 * Removes local entries whose last access time plus the window lies before now; lut plays no
	 * part. When redis is connected, or the node is a cluster master or processor, the TTL_LOCAL_*
	 * windows apply; otherwise the redis TTL values apply. Example: with a 300000 ms window, an
	 * entry last read at t survives until the first run after t+300000, up to about a minute
	 * later.
	 */
	protected void cleanCache()
	{
		boolean useConnected = connected || (Configuration.getInstance().isCluster() && Configuration.getInstance().isAllowedMasterOrProcessor());

		synchronized (this) 
		{
			// Keys are collected first and removed after the loop, because removing from a HashMap
			// while iterating its entry set throws ConcurrentModificationException.
			List<String> keysToRemove = new ArrayList<String>();

			long now = System.currentTimeMillis();

			Iterator it = longTermObjects.entrySet().iterator();

			long actualLongTTL = useConnected?TTL_LOCAL_LONG_TERM:CACHE_TTL.LONG.getValue();
			long actualShortTTL = useConnected?TTL_LOCAL_SHORT_TERM:CACHE_TTL.SHORT.getValue();

			while (it.hasNext()) 
			{
				Map.Entry<String, CachedData> pair = (Map.Entry<String, CachedData>)it.next();

				if ((pair.getValue().getLastAccessTime() + actualLongTTL) < now)
				{
					keysToRemove.add(pair.getKey());						
				}
			}

			for (String key : keysToRemove) {
				longTermObjects.remove(key);
			}

			keysToRemove = new ArrayList<String>();

			it = shortTermObjects.entrySet().iterator();

			while (it.hasNext()) 
			{
				Map.Entry<String, CachedData> pair = (Map.Entry<String, CachedData>)it.next();

				if ((pair.getValue().getLastAccessTime() + actualShortTTL) < now)
				{
					keysToRemove.add(pair.getKey());						
				}
			}

			for (String key : keysToRemove) {
				shortTermObjects.remove(key);
			}
		}		
	}
	
	/**
	 * Empties both local maps at once and leaves redis untouched. From the third call on, the
	 * process keeps nothing locally.
	 */
	public void forceCleanCache()
	{
		synchronized (this) 
		{
			numOfForceCleanCache++;
			log.error("Cache manager run force clean cache: " + numOfForceCleanCache);
			
			longTermObjects.clear();
			shortTermObjects.clear();			
			
			// after repeated forced cleanups stop keeping data in local memory
			if (numOfForceCleanCache >= 3) {
				disableLocalMemory = true;
			}
		}
	}
}

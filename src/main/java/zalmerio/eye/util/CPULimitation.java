/*
 * Throttles a calling thread so that it keeps roughly a configured percentage of CPU time. Each
 * processCPU call measures the time since the last recorded access and scales it by
 * cpuLimitFactor. It sleeps for that long once the result exceeds minTime and at least minCalls
 * calls have built up. Instances with the same non-empty globalKey share one CPUGlobalInfo from a
 * static map, and that object's counter multiplies the sleep. The shared reference is taken on the
 * first updateLassAccess while lastAccess is still 0, and dispose or finalize releases it.
 */
package zalmerio.eye.util;

import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class CPULimitation {

	protected static Logger log = Logger.getLogger(  CPULimitation.class );
	
	public static final String ALL_INFO_ID = "allInfo";

	/**
	 * Raw map from key to CPUGlobalInfo shared by all instances; getGlobalInfo(String) reads it
	 * without a lock and takes the map's monitor only to create a missing entry.
	 */
	protected static HashMap globalsMap = new HashMap();
	
	/**
	 * cpuLimit is a percentage; cpuLimitFactor stays -1, which turns throttling off, until init
	 * sees a limit strictly between 0 and 100.
	 */
	protected double cpuLimit = -1 , cpuLimitFactor = -1;
	
	/**
	 * A lastAccess of 0 means no access has been recorded yet; counter counts processCPU calls
	 * since the last sleep or reset.
	 */
	protected long minCalls = 1 , minTime = 0 , lastAccess = 0 , counter = 0 ;
	protected CPUGlobalInfo globalInfo; 
	protected String globalKey;
	/**
	 * True while this instance holds no reference on globalInfo, so dispose decrements the shared
	 * count at most once.
	 */
	protected boolean refRemoved = true;
	protected boolean useGlobalCpuLimit = true;
	
	/**
	 * Read once at class load; a cpuLimit of -1 leaves throttling off, and a MAX_SLEEP of -1
	 * removes the cap on a single sleep.
	 */
	protected static double DEFAULT_CPU_LIMIT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble( "cpuLimit" , -1 );
	protected static long DEFAULT_MIN_CALLS = Configuration.getInstance().getPropertiesManager().getPropertyAsLong( "cpuLimit.minCalls" , 1 );
	protected static long DEFAULT_MIN_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsLong( "cpuLimit.minTime" , 10 );
	protected static long MAX_SLEEP = Configuration.getInstance().getPropertiesManager().getPropertyAsLong( "cpuLimit.maxSleep" , 1000 );
	
	public CPULimitation(){
		this( DEFAULT_CPU_LIMIT );
	}
	
	public CPULimitation( double cpuLimit  ){
		this( cpuLimit , DEFAULT_MIN_CALLS );
	}
	
	public CPULimitation( double cpuLimit , long minCalls ){
		this( cpuLimit , minCalls , DEFAULT_MIN_TIME );
	}
	
	public CPULimitation( double cpuLimit , long minCalls , long minTime ){
	    	
		// When false, updateGlobalInfoFromKey returns at once, so no shared info is ever looked up
		// by key.
		this.useGlobalCpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("cpuLimit.useGlobal" , true ) ;
		
		setCpuLimit( cpuLimit );
		setMinCalls( minCalls );
		setMinTime( minTime );
	}
	

    /**
     * Reads the settings "<type>.cpuLimit", "<type>.minCalls" and "<type>.minTime", falling back
     * to the class defaults.
     */
    public CPULimitation( String type ) {
        this( getCpuLimitByType( type ) , getMinCallsByType( type ) , getMinTimeByType( type ) ) ;
    }
    
	/**
	 * Example: cpuLimit 30 gives a factor of (100 - 30) / 100 = 0.7. A limit outside (0, 100)
	 * leaves the factor unchanged.
	 */
	protected void init(){
		if( ( cpuLimit > 0 ) && ( cpuLimit < 100 ) )
			cpuLimitFactor = ( 100 - cpuLimit ) / 100;
	}
	
	public double getCpuLimit() {
		return cpuLimit;
	}

	public void setCpuLimit(double cpuLimit) {
		this.cpuLimit = cpuLimit;
		init();
	}
	
	public void updateLassAccess(){
		updateLassAccess( System.currentTimeMillis() );
	}
	
	/**
	 * On the first access, an instance with a non-empty globalKey and no shared info attaches to
	 * that key's shared info before the time is recorded.
	 */
	public void updateLassAccess( long time ){
		if(  ( lastAccess == 0 ) && ( globalInfo == null ) && ( globalKey != null ) && ( globalKey.length() > 0 ) )
			updateGlobalInfoFromKey( this.globalKey );
		
		lastAccess = time;
	}
	
	/**
	 * Returns -1 when no access has been recorded or throttling is off. Otherwise it returns
	 * factor times elapsed milliseconds, e.g. 0.7 × 100 ms = 70 ms.
	 */
	protected long getDelayTime( long now ){
		long delayTime= -1 , diff;
		
		if( lastAccess > 0 ){
			diff = now - lastAccess;
			
			if( cpuLimitFactor > 0 )
				delayTime = (long)( cpuLimitFactor * diff );
			
		}
		return delayTime;
	}
	
	public void processCPU() throws InterruptedException{
		// Throttling off: returns before touching the counter or the clock.
		if( cpuLimitFactor <= 0 )
			return;
		
		long now = System.currentTimeMillis() , delayTime = getDelayTime( now ) ;
		
		counter++;
		// Sleeps only when the delay is above minTime and enough calls have built up; on the first
		// call the delay is -1, so this branch is skipped.
		if( ( delayTime > minTime ) && ( counter >= minCalls ) ){
			
			long count = 1 , sleep;
			
			if( globalInfo != null ){
				count = globalInfo.getCounter();
				if( count < 1 )
					count = 1;
			}
			
			// Example: a delay of 70 ms with a shared counter of 3 gives 210 ms, capped at
			// MAX_SLEEP (1000 by default).
			sleep = ( delayTime * count );
			if( ( MAX_SLEEP != -1 ) && ( MAX_SLEEP < sleep ) ){
				sleep = MAX_SLEEP;
			}
			
			Thread.sleep(  sleep  );
			// Restarting the clock after waking keeps the sleep itself out of the next measured
			// interval.
			updateLassAccess( System.currentTimeMillis() );
			
			counter = 0;
		}
		else if( lastAccess == 0 ){
			// First call: there is no earlier time yet, so only start the clock and the call
			// count.
			updateLassAccess( System.currentTimeMillis() );
			counter = 0;
		}
	}

	public long getMinCalls() {
		return minCalls;
	}

	public void setMinCalls(long minCalls) {
		this.minCalls = minCalls;
	}
	
	/**
	 * Makes the next processCPU start a fresh measurement; any shared reference is kept.
	 */
	public void reset(){
		lastAccess = 0;
		counter = 0;
	}

	public long getMinTime() {
		return minTime;
	}

	public void setMinTime(long minTime) {
		this.minTime = minTime;
	}
	
	public CPUGlobalInfo getGlobalInfo() {
		return globalInfo;
	}

	public void setGlobalInfo(CPUGlobalInfo globalInfo) {
		this.globalInfo = globalInfo;
	}

	protected void updateGlobalInfoFromKey( String key ) {
	    if( !this.useGlobalCpuLimit )
	        return;
        
        setGlobalInfo(  getGlobalInfo( key )  );
        
        globalInfo.addRefCounter();
        refRemoved = false;
    }
	
	/**
	 * Double-checked lookup: a missing key is re-read under the map lock before a new
	 * CPUGlobalInfo is stored, so every caller with that key gets the same object.
	 */
	public CPUGlobalInfo getGlobalInfo( String key ){
		 CPUGlobalInfo result = ( CPUGlobalInfo )globalsMap.get( key );
		 
		 if( result == null ){
		     synchronized(  globalsMap  ){
		         result = ( CPUGlobalInfo )globalsMap.get( key );
		         
		         if( result == null ){
		             result = new CPUGlobalInfo( key );
		             globalsMap.put(  key , result  );
		         }
		     }
		 }
		 
		 return result;
	}

    public String getGlobalKey() {
        return globalKey;
    }

    public void setGlobalKey(String globalKey) {
        this.globalKey = globalKey;
    }
    
    public void dispose(){
    	// Re-checks refRemoved under the shared info's lock so that concurrent calls decrement
    	// only once.
    	if( ( globalInfo != null ) && ( !refRemoved ) ){
    		synchronized( globalInfo ){
    			if( !refRemoved ){
    				globalInfo.removeRefCounter();
    				refRemoved = true;
    			}
    		}
    	}
    }
	
	@Override
	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
	}
	
	/**
	 * A null or empty type, or a missing or -1 setting, gives DEFAULT_CPU_LIMIT.
	 */
	public static double getCpuLimitByType( String type ) {
	    if( ( type != null ) && ( type.length() != 0 ) ) {
	        double result = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble( type+".cpuLimit" , -1 );
	        
	        if( result != -1 )
	            return result;
	        
	        return DEFAULT_CPU_LIMIT;
	    }
	    
	    return DEFAULT_CPU_LIMIT;
	}
	/**
	 * Same lookup as getCpuLimitByType for "<type>.minCalls", falling back to DEFAULT_MIN_CALLS.
	 */
	public static long getMinCallsByType( String type ) {
        if( ( type != null ) && ( type.length() != 0 ) ) {
            long result = Configuration.getInstance().getPropertiesManager().getPropertyAsLong( type+".minCalls" , -1 );
            
            if( result != -1 )
                return result;
            
            return DEFAULT_MIN_CALLS;
        }
        
        return DEFAULT_MIN_CALLS;
	}
    /**
     * Same lookup for "<type>.minTime", falling back to DEFAULT_MIN_TIME.
     */
    public static long getMinTimeByType( String type ) {
        if( ( type != null ) && ( type.length() != 0 ) ) {
            long result = Configuration.getInstance().getPropertiesManager().getPropertyAsLong( type+".minTime" , -1 );
            
            if( result != -1 )
                return result;
            
            return DEFAULT_MIN_TIME;
        }
        
        return DEFAULT_MIN_TIME;
	}
}

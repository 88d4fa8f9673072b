package zalmerio.eye.util.io;

import zalmerio.config.ClassResourceManager;
import zalmerio.tools.ZalmerioSystemInfo;

/**
 * Chooses the ZalmeRioFileSystem implementation at first use based on the running Java version.
 */
public class ZalmeRioFileSystemFactory {
    private static ZalmeRioFileSystem xfs = null;
    
    private static ZalmeRioFileSystem xfsNative = null;

    public static ZalmeRioFileSystem getZalmeRioFileSystem() {
        if (xfs == null) {
            // Both getters lock on ZalmeRioFileSystem.class, not on this factory, so they share one
            // lock.
            synchronized (ZalmeRioFileSystem.class) {
                if (xfs == null) {
                    
                    // Each load is attempted only for its own version branch; a Java 7 runtime
                    // whose class fails to load does not try the Java 6 class. Any Throwable,
                    // including class loading errors, is ignored so the fallback applies.
                    if (ZalmerioSystemInfo.isAtLeastJava1_7()) {
                        try {
                            xfs = (ZalmeRioFileSystem) ClassResourceManager.createObject("zalmerio.java7.utils.ZalmeRioJava7FileSystem");
                        }catch (Throwable e){                            
                        }
                    }
                    else if (ZalmerioSystemInfo.isAtLeastJava1_6()) {
                        try {
                            xfs = (ZalmeRioFileSystem) ClassResourceManager.createObject("zalmerio.java6.utils.ZalmeRioJava6FileSystem");
                        }catch (Throwable e){                            
                        }
                    }
                    
                    // fall back to the plain implementation when no version specific one could be created
                    if (xfs == null) xfs = new ZalmeRioFileSystem();
                    
                    // Records the chosen implementation's class name as a system property.
                    System.setProperty("zalmerio.fs.factory", xfs.getClass().getName());
                    
                }
            }   
        }
        return xfs;
    }
    

    /**
     * Always the base implementation, independent of the Java version.
     */
    public static ZalmeRioFileSystem getNativeZalmeRioFileSystem() {
        if (xfsNative == null) {
            synchronized (ZalmeRioFileSystem.class) {
                if (xfsNative == null) {
                    
                    xfsNative = new ZalmeRioFileSystem();                    
                }
            }   
        }
        return xfsNative;
    }
}

/*
 * Resolves path strings to files. Absolute paths are kept as they are. Relative ones are joined to
 * the root path for config files and to the service's repository directory for runtime files.
 */
package zalmerio.eye.enhancements.bridge.computations;

import java.io.File;

import zalmerio.config.Configuration;

public class ComputationBridgeServiceHelper  {

	/**
	 * Joins by string concatenation, so a relative "conf/a.xml" becomes the root path followed
	 * directly by "conf/a.xml", with no separator added.
	 */
	public static File getConfigPath(AbstractComputationEnhancementsBridgeService service, String path) {
		File f = new File(path);
		return f.isAbsolute() ? f : new File(Configuration.ZALMERIO_ROOT_PATH + path);
	}
	
	//relative paths resolve against the service runtime dir
	public static File getRuntimePath(AbstractComputationEnhancementsBridgeService service, String path) {
		File f = new File(path);
		return f.isAbsolute() ? f : new File(service.getRepositoryServicePath(), path);
	}
}

package zalmerio.eye.util.files;

import zalmerio.eye.media.db.DBMedia;

/**
 * Accepts the .jar and .zip files of a folder; the filter of DBMedia under the name of the files
 * utilities.
 */
public class JarZipFilter extends DBMedia.JarZipFilter {
}

package zalmerio.eye.util.logging;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.logging.log4j.core.appender.rolling.AbstractRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.DirectFileRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.RolloverDescription;
import org.apache.logging.log4j.core.appender.rolling.RolloverDescriptionImpl;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderFactory;
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.lookup.StrSubstitutor;
import org.apache.logging.log4j.core.util.Integers;

/**
 * Rollover strategy that writes directly to date-named files. On each
 * rollover, the oldest files sharing the name prefix before the date pattern
 * are deleted so that at most <code>maxFiles</code> of them remain.
 */
@Plugin(name = "DateDirectRolloverStrategy", category = "Core", printObject = true)
public class DateDirectRolloverStrategy extends AbstractRolloverStrategy implements DirectFileRolloverStrategy{

/**
 * Builds an instance of the DateDirectRolloverStrategy.
 */
public static class Builder implements org.apache.logging.log4j.core.util.Builder<DateDirectRolloverStrategy> {

    @PluginBuilderAttribute("maxFiles")
    private String maxFiles;

    @PluginConfiguration
    private Configuration config;

    @Override
    public DateDirectRolloverStrategy build() {
        // Default when maxFiles is absent or not a number; Integers.parseInt returns this fallback
        // for null or empty input.
        int max = 2;
        max = Integers.parseInt(maxFiles, max);
        // Without a Configuration a fresh StrSubstitutor is used, so the superclass never receives
        // null.
        final StrSubstitutor nonNullStrSubstitutor = config != null ? config.getStrSubstitutor() : new StrSubstitutor();
        return new DateDirectRolloverStrategy(max, nonNullStrSubstitutor);
    }

    public String getMaxFiles() {
        return maxFiles;
    }

    /**
     * The maximum number of files to keep. If not set, 2 is used.
     *
     * @param maxFiles
     * @return
     */
    public Builder withMaxFiles(final String maxFiles) {
        this.maxFiles = maxFiles;
        return this;
    }

    public Configuration getConfig() {
        return config;
    }

    public Builder withConfig(final Configuration config) {
        this.config = config;
        return this;
    }
}

/** A comparator to order files based on the last modification date*/
protected static class FileDateComparator implements Comparator<File> {
    @Override
    public int compare(File o1, File o2) {
        // Orders oldest first, so deleteBackupFiles removes from the front of the sorted array.
        long lastModified1 = o1.lastModified();
    	long lastModified2 = o2.lastModified();
        if (lastModified1 > lastModified2) {
            return 1;
        }
        else if (lastModified1 < lastModified2) {
            return -1;
        }
        return 0;
    }
};
/**
 * Shared instance; the comparator holds no state.
 */
public static final FileDateComparator FILE_DATE_COMPARATOR = new FileDateComparator();

@PluginBuilderFactory
public static Builder newBuilder() {
    return new Builder();
}

/**
 * Create the DateDirectRolloverStrategy.
 * @param maxFiles The maximum number of files to keep.
 * @param config The Configuration.
 * @return A DateDirectRolloverStrategy.
 * @deprecated Use {@link #newBuilder()} instead.
 */
@PluginFactory
@Deprecated
public static DateDirectRolloverStrategy createStrategy(
		@PluginAttribute("maxFiles") final String maxFiles,
        @PluginConfiguration final Configuration config) {
    // Routes the deprecated factory through the builder so both paths apply the same defaults.
    return newBuilder().withMaxFiles(maxFiles).withConfig(config).build();
}

private final int maxFiles;
/**
 * Set by getCurrentFileName and reset by clearCurrentFileName; volatile so a value written on one
 * thread is seen on another.
 */
private volatile String currentFileName;


protected DateDirectRolloverStrategy(int maxFiles, StrSubstitutor strSubstitutor) {
	super(strSubstitutor);
	this.maxFiles = maxFiles;
}

/**
 * Perform the rollover.
 * @param manager The file manager.
 * @return A RolloverDescription.
 * @throws SecurityException if an error occurs.
 */
@Override
public RolloverDescription rollover(final RollingFileManager manager) throws SecurityException {
	String currentFileName = manager.getFileName();
	String pattern = manager.getPatternProcessor().getPattern();
	// Everything before the first date conversion is taken as the shared file-name prefix. An
	// index of 0 (pattern starting with the date) or no date at all skips cleanup.
	int index = pattern.indexOf("%d{");
	if (index > 0 && maxFiles > 0){ // delete backup
		pattern = pattern.substring(0, index);
		deleteBackupFiles(pattern);
	}
    // Returns the manager's file name with no rename or compression actions, since the appender
    // already writes straight to the date-named file.
    return new RolloverDescriptionImpl(currentFileName, false, null, null);
}

protected void deleteBackupFiles(String filePath){
	if (maxFiles > 0){
		final File file = new File(filePath);
		final String fName = file.getName();
		// Resolved against the working directory when the prefix has no directory part.
		File directory = file.getAbsoluteFile().getParentFile();
        File[] files = directory.listFiles(new FilenameFilter() {
            public boolean	accept(File dir,  String name) {
            	// Any file whose name starts with the prefix counts, including the active file and
            	// unrelated files with the same start.
            	return name.startsWith(fName);
            }
        });
        if (files == null) {
            return;
        }
        Arrays.sort(files, FILE_DATE_COMPARATOR);
        // Example: 5 matches with maxFiles 2 deletes the 3 oldest by modification time; the
        // boolean result of delete is ignored.
        if (files.length > maxFiles){
            // delete old
        	int len = files.length - maxFiles;
        	for (int i=0; i < len; i++){
        		files[i].delete();
        	}
        }
	}
}


@Override
public String toString() {
    return "DateRolloverStrategy(maxFiles=" + maxFiles + ')';
}

public String getCurrentFileName(RollingFileManager manager) {
	StringBuilder buf = new StringBuilder(255);
    manager.getPatternProcessor().formatFileName(strSubstitutor, buf, true, 0);
    // Strips a compression suffix such as ".gz" from the formatted name so the active file is
    // written uncompressed.
    final int suffixLength = suffixLength(buf.toString());
    String name = (suffixLength > 0) ? buf.substring(0, buf.length() - suffixLength) : buf.toString();
    currentFileName = name;
    return currentFileName;
}


public void clearCurrentFileName() {
    this.currentFileName = null;
}
}

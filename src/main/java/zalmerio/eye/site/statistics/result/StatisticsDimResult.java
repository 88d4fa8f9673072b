/*
 * Saves and reloads statistics results broken down by context and grouped by time-frame key.
 * writeToFile writes one sorted text line per context known in contextInfos, pulling that
 * context's result from each inherited time-unit result. loadFromFile reverses this through
 * StatisticsContextResult.readFromString and regroups the parsed results into
 * StatisticsDimTimeUnitResult objects by result key. Context infos can also be saved as a gzipped
 * Java-serialized map, and context keys as gzipped Properties, all in the same base directory.
 */
package zalmerio.eye.site.statistics.result;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.util.FileUtil;

public class StatisticsDimResult extends StatisticsResult {
	protected static final Logger log = Logger
			.getLogger(StatisticsDimResult.class);

	/**
	 * File names and the suffix below are resolved as children of the base directory passed to the
	 * write and load methods.
	 */
	public static final String CONTEXT_INFOS_SERIALIZED_FILE_NAME = "contextInfoSer.gz";

	public static final String CONTEXT_KEYS_FILE_NAME = "contexts.gz";

	public static final String CONTEXT_INFOS_TEXT_FILE_NAME = "contextInfo.gz";

	public static final String STATISTICS_DIM_RESULTS_FILE_NAME_SUFFIX = ".stt";

	/**
	 * Separators of the text line format: context, then "::", then key>result pairs joined by "|".
	 */
	protected final static String CONTEXT_LINE_SEP = "::";

	protected static final String CONTEXT_RESULTS_SEP = "|";

	protected static final String KEY_RESULT_SEP = ">";

	/**
	 * Maps a context string to its StatisticsContextInfo; its key set decides which contexts
	 * writeToFile emits and in what order.
	 */
	protected HashMap contextInfos = new HashMap();

	/**
	 * Maps a context to its context key, filled through addContextKey and written by
	 * writeContextKeys.
	 */
	protected Properties contextKeys = new Properties();

	protected final static boolean writeContextInfosXmlFile = false;

	@Override
	protected void updateElementWithClassKey(Element elem) {
		// Stores the fully qualified class name under classKey in the element.
		elem.setAttribute("classKey",
				"zalmerio.eye.site.statistics.result.StatisticsDimResult");
	}

	public void save(File baseFile) {
		this.writeToFile(baseFile);
	}

	protected void writeSerializedContextInfos(File baseFile) throws Exception {
		writeSerializedContextInfos(baseFile, CONTEXT_INFOS_SERIALIZED_FILE_NAME);
	}

	/**
	 * Writes the whole map as a single object inside a gzip stream; unlike writeContextKeys,
	 * failures propagate to the caller.
	 */
	protected void writeSerializedContextInfos(File baseFile, String fileName)
			throws Exception {
		File serializedFile = new File(baseFile, fileName);
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = new FileOutputStream(serializedFile);
			// If this constructor throws, oos stays null, so the finally block falls back to
			// closing fos alone.
			oos = new ObjectOutputStream(new GZIPOutputStream(fos));
			oos.writeObject(contextInfos);
		} finally {
			// Closing oos also closes the gzip and file streams beneath it, which finishes the
			// gzip trailer.
			if (oos != null) {
				try {
					oos.close();
				} catch (final IOException e) {
					log.error(
							"Failed to close serialized context infos stream",
							e);
				}
			} else {
				if (fos != null) {
					try {
						fos.close();
					} catch (final IOException e) {
						log.error(
								"Failed to close serialized context infos stream",
								e);
					}
				}
			}
		}
	}

	protected void addContextKey(final String context,
			final String contextKey) {
		this.contextKeys.put(context, contextKey);
	}

	protected void writeContextKeys(File baseFile) {
		writeContextKeys(baseFile, CONTEXT_KEYS_FILE_NAME);
	}

	protected void writeContextKeys(File baseFile, final String fileName) {
		File contextKeysFile = new File(baseFile, fileName);
		FileOutputStream fos = null;
		GZIPOutputStream gzos = null;
		try {
			fos = new FileOutputStream(contextKeysFile);
			gzos = new GZIPOutputStream(fos);
			// Properties.store writes the comment line and a timestamp line before the key=value
			// entries.
			this.contextKeys.store(gzos, "Context keys");
		} catch (Exception e) {
			log.error("Failed to save context keys to " + contextKeysFile, e);
		} finally {
			if (gzos != null) {
				try {
					gzos.close();
				} catch (IOException e) {
					log.error(
							"Failed to close context keys output stream file of "
									+ contextKeysFile, e);
				}
			} else if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					log.error(
							"Failed to close context keys output stream file of "
									+ contextKeysFile, e);
				}
			}
		}
	}

	protected void writeContextInfos(File baseFile) throws Exception {
		writeContextInfos(baseFile, CONTEXT_INFOS_SERIALIZED_FILE_NAME);
	}

	protected void writeContextInfos(File baseFile, final String fileName)
			throws Exception {
		File contextInfosFile = new File(baseFile, fileName);
		PrintWriter fos = null;
		try {
			// Each entry is written in the text form key - value.
			fos = new PrintWriter(new FileOutputStream(contextInfosFile));
			final Iterator it = this.contextInfos.entrySet().iterator();
			while (it.hasNext()) {
				final Map.Entry entry = (Map.Entry) it.next();
				final String key = (String) entry.getKey();
				final String value = (String) entry.getValue();
				fos.write(key + " - " + value);
			}
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (final Exception e) {
					log.error("Failed to close context infos stream", e);
				}
			}
		}
	}

	@Override
	public void writeToFile(File baseFile) {
		// The file is named after the time frame type, so a type of DAY gives DAY.stt.
		writeToFile(baseFile, getTimeFrameType() + STATISTICS_DIM_RESULTS_FILE_NAME_SUFFIX);
	}

	// Writes one line per context: context::key>result|key>result...
	public void writeToFile(File baseFile, final String fileName) {
		File file = new File(baseFile, fileName);
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileOutputStream(file));
			if (this.contextInfos != null) {
				// Sorting the context names makes the line order of the file stable between runs.
				final List contextInfosList = new ArrayList(contextInfos
						.keySet());
				Collections.sort(contextInfosList);
				for (int i = 0; i < contextInfosList.size(); i++) {
					final String context = (String) contextInfosList.get(i);
					final StringBuffer contextLine = new StringBuffer(
							context + CONTEXT_LINE_SEP);
					// Time units with no result for this context are skipped; a context with none
					// still yields a line such as ctx:: with nothing after it.
					final Iterator it = timeUnitResults.entrySet().iterator();
					StringBuffer resultsLine = new StringBuffer();
					while (it.hasNext()) {
						final Map.Entry entry = (Map.Entry) it.next();
						final String tfk = (String) entry.getKey();
						final StatisticsDimTimeUnitResult tur = (StatisticsDimTimeUnitResult) entry
								.getValue();
						final StatisticsContextResult cr = tur
								.getResultByContext(context);
						if (cr != null) {
							// The separator goes only between entries, so results r1 and r2 under
							// keys k1 and k2 give ctx::k1>r1|k2>r2.
							if (resultsLine.length() > 0)
								resultsLine.append(CONTEXT_RESULTS_SEP);
							resultsLine.append(tfk + KEY_RESULT_SEP
									+ cr.getStringRepresentation());
						}
					}
					contextLine.append(resultsLine.toString());
					pw.write(contextLine.toString());
					pw.write("\n");
				}
			}
		} catch (Exception e) {
			log.error(
					"Failed to write statistics dim result to file "
							+ file.getName(), e);
		} finally {
			if (pw != null) {
				// Flushing before close pushes any buffered text to the file even though close
				// errors are ignored.
				pw.flush();
				try {
					pw.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns null both when the file is absent and when reading fails.
	 */
	protected HashMap loadSerializedContextInfos(final File baseDir) {
		final File f = new File(baseDir, CONTEXT_INFOS_SERIALIZED_FILE_NAME);
		if (!f.exists())
			return null;
		ObjectInputStream ois = null;
		HashMap contextInfos = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(f);
			// The whole file is read into memory and decompressed from there, so the file handle
			// can be closed before deserializing.
			final byte[] bytes = new byte[(int) f.length()];
			in.read(bytes);
			final ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes);
			in.close();
			in = null;
			ois = new ObjectInputStream(new GZIPInputStream(bytesIn));
			contextInfos = (HashMap) ois.readObject();
		} catch (final Exception e) {
			log.error("Failed to load serialized context infos from file "
					+ f.getAbsolutePath(), e);
			// drop the unreadable file
			try {
				// Once the unreadable file is deleted, later loads hit the exists check and return
				// null instead of failing again.
				FileUtil.deleteFile(f);
			} catch (final Exception e1) {
				log.error(
						"Failed to delete erroneous serializaed context infos file "
								+ f.getAbsolutePath(), e1);
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					log.error("Failed to close serialized execution info stream", e);
				}
			}
		}
		return contextInfos;
	}

	/**
	 * Returns null when the context keys file does not exist, and otherwise a Properties instance.
	 */
	protected Properties loadContextKeys(final File baseDir) {
		final File f = new File(baseDir, CONTEXT_KEYS_FILE_NAME);
		if (!f.exists())
			return null;
		Properties contextKeys = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
		} catch (Exception e) {
			log.error("Failed to load context keys from " + f, e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					log.error(
							"Failed to close context keys output stream file of "
									+ f, e);
				}
			}
		}
		return contextKeys;
	}

	public void load(File file) {
		loadFromFile(file);
	}

	public void loadFromFile(File file) {
		String contextLine = null;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(
					file)));
			// Existing results are cleared first, so loading replaces the current contents instead
			// of merging into them.
			this.timeUnitResults.clear();
			while ((contextLine = br.readLine()) != null) {
				// Each line is parsed into a map from result key to context result; lines that
				// give null are ignored.
				HashMap map = StatisticsContextResult.readFromString(
						getTimeFrameType(), contextLine);
				if (map != null)
					updateTimeUnitResult(map);
			}
		} catch (Exception e) {
			log.error(
					"Failed to load statistics dim results from file "
							+ file.getName(), e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Places each parsed context result into the time-unit result for its key, creating and
	 * registering that time-unit result the first time the key appears. For example, the lines
	 * a::k1>x and b::k1>y both end up in the same k1 time-unit result.
	 */
	protected void updateTimeUnitResult(HashMap map) {
		Iterator it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String key = (String) entry.getKey();
			StatisticsContextResult cr = (StatisticsContextResult) entry
					.getValue();
			StatisticsDimTimeUnitResult tur = (StatisticsDimTimeUnitResult) timeUnitResults
					.get(key);
			if (tur == null) {
				tur = new StatisticsDimTimeUnitResult();
				tur.setResultKey(key);
				this.addStatisticsTimeUnitResult(tur);
			}
			tur.addStatisticsContextResult(cr);
		}
	}

	@Override
	public Object clone() {
		StatisticsDimResult result = null;
		try {
			// If super.clone throws, the error is logged and null is returned.
			result = (StatisticsDimResult) super.clone();
		} catch (Exception e) {
			log.error("Failed to close StatisticsDimResult", e);
		}
		return result;
	}

	public void addStatisticsContextInfo(final StatisticsContextInfo info) {
		// A later info for the same context replaces the earlier one.
		this.contextInfos.put(info.getContext(), info);
	}

	public StatisticsContextInfo getContextInfo(final String context) {
		return (StatisticsContextInfo) this.contextInfos.get(context);
	}

	public HashMap getContextInfos() {
		return this.contextInfos;
	}

	public void setContextInfos(final HashMap contextInfos) {
		// Replaces the map outright; writeToFile checks for null and then writes an empty file.
		this.contextInfos = contextInfos;
	}

	public Properties getContextKeys() {
		return this.contextKeys;
	}

	public void setContextKeys(final Properties contextKeys) {
		this.contextKeys = contextKeys;
	}
}

/*
 * Feeds a collection reader from a multi-file data source by walking the files its data source
 * manager holds, matching saved metadata back to a file and position, and counting the bytes still
 * to read. getNextDataSource moves the manager's position from file to file, skips files whose
 * reader is not usable, and binds a cloned log record builder to the chosen file; the two flag
 * fields carry this walk's state between calls. getDataSourceByMetaData first tries the file named
 * in the metadata, then scans files by modification time and metadata match, and finally falls
 * back to getDataSourceByMetaDataLastModified; each match moves the manager position and may pass
 * the request to a source files handler. Most state checks are delegated to the current file,
 * which is the manager entry at its current position.
 */
package zalmerio.eye.logcollection.datasources;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.collection.AdapterCollectionRequest;
import com.zalmerio.logcollection.collection.CollectionDataSourceException;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogsManager;
import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.data.StringDataPacket;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;
import com.zalmerio.logcollection.sourcedatahandlers.SSHSourceFilesHandler;
import com.zalmerio.logcollection.sourcedatahandlers.SourceFilesHandler;
import com.zalmerio.logcollection.sourcedatahandlers.SourceFilesHandlingConfiguration;
import com.zalmerio.logcollection.sourcedatahandlers.SourceFilesHandlingRequest;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.helpers.IntervalAdminHelper;
import zalmerio.eye.data.inputs.io.LinearFileReader;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.log.files.ExternalMediaMultiFilesDataSource;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.FileDataSourceMetaData;
import zalmerio.eye.data.log.files.MultiFilesDataReference;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource;
import zalmerio.eye.data.log.files.ZipDataSourceWrapper;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.DataSourceWrapper;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.source.MultiDataSource;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MultiDataSourceMetaData;
import zalmerio.eye.logcollection.adapters.CollectionDataRef;
import zalmerio.eye.logcollection.data.MetaDataDataSourceWrapper;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.util.FileUtil;

public class ZalmeRioCollectionMultiFilesDataSource extends ZalmeRioCollectionLinearDataSource {

	/**
	 * Listener type ids, filled once at class load from a comma separated property. When
	 * getLbmId() is one of them, getEqualsTimeFromLastModified returns a configured wait instead
	 * of -1.
	 */
	protected static final Set<String> listenersTypesForUnchanged = new HashSet<String>(); 

	static {
		// Entries are trimmed and blank ones dropped, so "a, ,b" yields {a, b}; a missing or empty
		// property leaves the set empty.
		String typesProperty = Configuration.getInstance().getPropertiesManager().getProperty( 
				"storeDataSourceReader.listener.maxTimeWaitForNotModifiedChangTypes");
		if (typesProperty != null && typesProperty.length() > 0) {
			String [] types = typesProperty.split( ",");
			if (types != null) {
				for (int i=0; i<types.length; i++) {
					String name = types [i].trim();
					if (name.length() > 0) {
						listenersTypesForUnchanged.add( name);
					}
				}
			}
		}
	}

	/**
	 * False until the first getNextDataSource call; that first call returns the file at the
	 * current position instead of the one after it.
	 */
	protected boolean firstDataSourceFetched = false;
	/**
	 * Set when the file chosen by getNextDataSource sits at the last index. Once true,
	 * getNextDataSource returns null at once, so within this code only that method assigns it, and
	 * only while it is still false.
	 */
	protected boolean lastDataSourceReached = false;

	/**
	 * Returns the wrapped source only when it is a MultiFilesDataSource; callers below treat null
	 * as nothing to do.
	 */
	public MultiFilesDataSource getMultiFilesDataSource() {
		LinearDataSource ds;
		if (((ds = getDataSource()) != null) && ds instanceof MultiFilesDataSource ) {
			return (MultiFilesDataSource) ds;
		}
		return null;
	}

	@Override
	public void update( boolean checkIfUpdated, ZalmerioCollectionDsRequest request) {
		// With checkIfUpdated set, the work is skipped when needToUpdate() reports nothing to do.
		if (checkIfUpdated && (! needToUpdate())) {
			return;
		}
		if (lds != null) {
			try {
				// An interval source is kept off background use and, when the request carries a
				// positive last modified time, filtered to files from that time before its pumper
				// starts; the update below still runs afterwards.
				if (lds instanceof IntervalDataSource) {
					IntervalDataSource intervalDataSource = (IntervalDataSource)lds;
					intervalDataSource.setAllowUseInBackground( false);
					if (request != null && request.getLastModified() > 0) {
						IntervalAdminHelper.setFileFilter( intervalDataSource, request.getLastModified(), -1);
					}
					intervalDataSource.initPumper();
					intervalDataSource.startPumpingData();
				}
				// External media sources get the request's last data source metadata, or null when
				// there is no request; any other source gets a plain update.
				if (lds instanceof ExternalMediaMultiFilesDataSource) {
					((ExternalMediaMultiFilesDataSource) lds).update(request == null ? null : request.getLastDsMetaData());
				}
				else {
					lds.update();	
				}
				// Only a successful update sets updated; an exception is logged and leaves the
				// flag as it was.
				updated = true;
			}
			catch (Exception e) {
				log.error( "Failed to update data source " + lds, e);
			}
		}
	}
	
	@Override
	public void setCompleteDataRefInfo() {
		MultiFilesDataSource mfds = getMultiFilesDataSource();
		if (mfds != null) {
			mfds.setUpdateLines( true);
		}
	}

	@Override
	public LinearDataSource getNextDataSource() throws CollectionDataSourceException {
		if (lastDataSourceReached) {
			return null;
		}
		// When the current file no longer checks equal to its file on disk, an error state aborts
		// with an exception; otherwise the source is updated and the reader's reference restored
		// by updateDs before the walk continues.
		if (! validateDs()) {
			if (isDsError()) {
				throw new CollectionDataSourceException( "Failed to validate data source");
			}
			updateDs();
		}
		// Taken before the position moves, so dsCollected below receives the file just finished,
		// not the next one.
		FileDataSource currentFds = getCurrentFileDs();
		MultiFilesDataSource mfds = getMultiFilesDataSource();
		if (mfds != null) {
			boolean isDsCollected = false;
			LinearMultiDataSourceManager lmdsm = mfds.getDataSourceManager();
			if (lmdsm != null) {
				int index = lmdsm.getCurrentPosition();
				// After the first call the current file counts as collected and the following
				// index is tried.
				if (firstDataSourceFetched) {
					index ++;
					isDsCollected = true;
				}
				else {
					firstDataSourceFetched = true;
				}
				// A position of -1 (no current entry) or one past the end ends the walk.
				// lastDataSourceReached is set from this first candidate index, before any
				// unusable files are skipped.
				if (index == -1 || index >= lmdsm.getDataSourceCount()) {
					return null;
				}
				if (index == lmdsm.getDataSourceCount() - 1) {
					lastDataSourceReached = true;
				}
				else {
					lastDataSourceReached = false;
				}
				// Runs while the manager still points at the finished file.
				if (isDsCollected) {
					dsCollected( currentFds);
				}
				lmdsm.setPosition( index);
				LinearDataSource ds = null;
				boolean dataSourceOk = false;
				// Skips entries that are not FileDataSource or whose reader is not usable, moving
				// the manager position with each skip; if none is usable, ds is null after the
				// loop and null is returned. Headers are updated even for files that end up
				// skipped, and a header failure is only logged.
				while (index < lmdsm.getDataSourceCount()) {
					ds = (LinearDataSource)lmdsm.getDataSourceAt( index);
					if (ds instanceof FileDataSource) {
						FileDataSource fds = (FileDataSource)ds;
						dataSourceOk = isDataSourceOk( fds);
						try {
							mfds.updateHeader( fds);
						}
						catch (Exception e) {
							log.error( "Failed to update header for file data source " + fds.getName(), e);
						}
					}
					if (dataSourceOk) {
						break;
					}
					index ++;
					lmdsm.setPosition( index);
					ds = null;
				}
				LinearRecordBuilder recBuilder = null;
				// The builder is cloned instead of changed in place, so the builder used for the
				// previous file keeps its state; the clone is cleared, reset and bound to the new
				// file. A clone failure is logged and the old builder stays set.
				if (ds != null && (recBuilder = getRecBuilder()) != null && isCreateLogRecordResults() &&
						recBuilder instanceof LogRecordBuilder) {
					LogRecordBuilder logRecBuilder = (LogRecordBuilder)recBuilder;
					try {
						logRecBuilder = (LogRecordBuilder)logRecBuilder.clone();
						logRecBuilder.clearCurrentRef();
						logRecBuilder.reset();
						logRecBuilder.setDataSource( (LogDataSource)ds);
						setRecBuilder( logRecBuilder);
					} catch (Exception e) {
						log.error( "Failed to clone log record builder", e);
					}					
				}
				return ds;
			}
		}
		return null;
	}

	@Override
	public LinearDataSource getCurrentDataSource() {
		return getCurrentFileDs();
	}

	@Override
	public boolean isLastDataSourceChanged(DataSourceMetaData meta) {
		if (meta.isUnusableForLastDsChangeCheck()) {
			return true;
		}
		boolean result = true;
		// Collection metadata is unwrapped to the data source metadata it holds before comparing.
		if (meta instanceof ZalmerioCollectionDSMetaData) {
			meta = ((ZalmerioCollectionDSMetaData)meta).getDsMetaData();
		}
		MultiFilesDataSource mfds = getMultiFilesDataSource();
		if (mfds != null) {
			LinearMultiDataSourceManager lmdsm = mfds.getDataSourceManager();
			if (lmdsm.getDataSourceCount() > 0) {
				DataSource ds =  null;
				// Scans from the last index backwards and stops at the first usable file; ds is
				// cleared for unusable files so that an all-unusable scan leaves nothing to
				// compare.
				for (int i=lmdsm.getDataSourceCount()-1; i>=0; i--) {
					ds = lmdsm.getDataSourceAt(i);
					if (ds instanceof FileDataSource) {
						if (isDataSourceOk( (FileDataSource)ds)) {
							break;
						}
						ds = null;
					}
				}
				if (ds != null && ds instanceof FileDataSource) {
					result =  ! ((FileDataSource)ds).fileAttributesEquals( meta, getEqualsTimeFromLastModified());
				}
				return result;
			}
		}
		return result;
	}

	/**
	 * Gives the configured wait only for listener types listed in listenersTypesForUnchanged and
	 * -1 otherwise; isLastDataSourceChanged passes the result to fileAttributesEquals.
	 */
	protected long getEqualsTimeFromLastModified() {
		String lbmId = getLbmId();
		if (lbmId != null && lbmId.length() > 0 && listenersTypesForUnchanged.contains( lbmId)) {
			// default: 30 minutes
			return Configuration.getInstance().getPropertiesManager().getPropertyAsLong(
					"storeDataSourceReader.listener.maxTimeWaitForNotModifiedChange", 1800000);
		}
		return -1;
	}

	@Override
	public void updateLatestDs() throws CollectionDataSourceException {
		MultiFilesDataSource mfds = getMultiFilesDataSource();
		if (mfds != null) {
			LinearMultiDataSourceManager lmdsm = mfds.getDataSourceManager();
			if (lmdsm.getDataSourceCount() > 0) {
				int position = lmdsm.getCurrentPosition();
				for (int i=position; i<lmdsm.getDataSourceCount(); i++) {
					DataSource ds = lmdsm.getDataSourceAt( i);
					if (ds != null && (ds instanceof FileDataSource)) {
						FileDataSource fds = (FileDataSource)ds;
						if (isDataSourceOk( fds)) {
							fds.getMetaData();
							if (fds.isError()) {
								throw new CollectionDataSourceException( "Failed to get meta data for file " + fds.getID());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A file is usable only when it has a reader whose isDataSourceOk returns true; a missing
	 * reader or an exception both count as unusable.
	 */
	protected boolean isDataSourceOk( FileDataSource ds) {
		LinearFileReader reader = ds.getLinearFileReader();
		if (reader != null) {
			try {
				return reader.isDataSourceOk();
			}
			catch (Exception e) {
				log.error( "Failed to length of " + ds, e);
				return false;
			}
		}
		return false;
	}

	/**
	 * Matches each part of a combined metadata to a file and gathers the matches by source key
	 * into one MultiDataSource. The returned wrapper's useMetaDataRefKey comes from the last part
	 * that matched.
	 */
	public MetaDataDataSourceWrapper getMultiDataSourceByMetaData( MultiDataSourceMetaData multiMeta, DataSourceRequest dsRequest, 
			HashSet mappedDataSources) throws Exception {
		DataSourceMetaData [] allMetas = multiMeta.getAllMetaDatas();
		if (allMetas != null && allMetas.length > 0) {
			MultiDataSource multiDataSource = new MultiDataSource();
			MetaDataDataSourceWrapper wrapper = null;
			boolean useMetaDataRefKey = true;
			boolean wrapperFound = false;
			int failedDsMatches = 0;
			HashSet<String> unmatchedSourceKeys = new HashSet<String>();
			for (int i=0; i<allMetas.length; i++) {
				String sourceKey = allMetas[i].getSourceKey();
				try {
					// Only parts looked up before the first match may move the manager position
					// forward; after wrapperFound is set, later parts can only move it back.
					wrapper = getDataSourceByMetaData( allMetas[i], dsRequest, mappedDataSources, ! wrapperFound);
					if (wrapper != null) {
						DataSource ds = wrapper.getDataSource();
						if (ds != null) {
							multiDataSource.setDataSource( sourceKey, ds);
							useMetaDataRefKey = wrapper.isUseMetaDataRefKey();
							wrapperFound = true;
						}					
					}
				}
				catch (Exception e) {
					// A part whose lookup throws is counted and its key remembered instead of
					// failing the whole lookup; a part that returns null is not counted as a
					// failure.
					unmatchedSourceKeys.add( sourceKey);
					failedDsMatches ++;
				}
			}
			// When every part failed, the exception is raised only if each file in the manager has
			// a source key the metadata contains; one file with a foreign key returns an empty
			// multi source instead. With no files at all the exception is still raised, with an
			// empty file list.
			if (failedDsMatches == allMetas.length) {
				boolean throwException = true;
				MultiFilesDataSource mfds = getMultiFilesDataSource();
				if (mfds != null) {
					LinearMultiDataSourceManager lmdsm = mfds.getDataSourceManager();
					int dsCount = lmdsm.getDataSourceCount();
					for (int i=0; i<dsCount; i++) {
						DataSource ds =  lmdsm.getDataSourceAt( i);
						FileDataSource fds = (FileDataSource)ds;
						String dsSourceKey = fds.getSourceKey();
						if (! multiMeta.containsKey( dsSourceKey)) {
							throwException = false;
							break;
						}
					}
					if (throwException) {
						SimpleDateFormat sdf = new SimpleDateFormat( "MM/dd/yyyy HH:mm:ss.SSS");
						StringBuffer sb = new StringBuffer();
						sb.append( "Failed to get data source for meta data: " + multiMeta + "\nFiles: ");
						for (int i=0; i<lmdsm.getDataSourceCount(); i++) {
							FileDataSource fds = (FileDataSource)lmdsm.getDataSourceAt( i);
							String name = fds.getName();
							long length = fds.getLength();
							long lastModified = fds.getLastModified();
							sb.append( "name: " + name + ", length: " + length + " last modified: " + sdf.format( new Date( lastModified)));
							if (i < lmdsm.getDataSourceCount()-1) {
								sb.append( ", ");
							}
						}
						String errorMessage = sb.toString();
						throw new Exception( errorMessage);
					}
				}
			}
			else if (failedDsMatches > 0) {
				// On partial failure the unmatched keys are removed from the caller's metadata
				// object itself.
				Iterator<String> it = unmatchedSourceKeys.iterator();
				while (it.hasNext()) {
					String sourceKey = it.next();
					multiMeta.removeKey( sourceKey);
				}
			}
			return new MetaDataDataSourceWrapper( multiDataSource, useMetaDataRefKey);
		}
		return null;
	}

	@Override
	public MetaDataDataSourceWrapper getDataSourceByMetaData(DataSourceMetaData meta, DataSourceRequest dsRequest, HashSet mappedDataSources) throws Exception {
		return getDataSourceByMetaData( meta, dsRequest, mappedDataSources, true);
	}

	/**
	 * Finds the file that metadata refers to, tried in order: by its name, by scanning files with
	 * metadata matching, then by last modified time alone. A match is added to mappedDataSources,
	 * which also excludes files already taken. allowPositionIncrementation false means the manager
	 * position can only move back.
	 */
	public MetaDataDataSourceWrapper getDataSourceByMetaData(DataSourceMetaData meta, DataSourceRequest dsRequest, HashSet mappedDataSources, boolean allowPositionIncrementation) throws Exception {
		if (meta instanceof MultiDataSourceMetaData) {
			return getMultiDataSourceByMetaData( (MultiDataSourceMetaData)meta, dsRequest, mappedDataSources);
		}
		// The request's flags decide whether a miss raises an exception; without a request neither
		// does.
		boolean failIfNoNewFilesFound = dsRequest != null ? dsRequest.isFailIfNoNewFilesFound() : false;
		boolean failIfNoFileDsMatched = dsRequest != null ? dsRequest.isFailIfNoFileDsMatched() : false;
		boolean matchDsByNameOnly = false;
		// The name-only flag is read from the metadata as passed in, before any collection wrapper
		// is removed.
		if (meta instanceof FileDataSourceMetaData) {
			matchDsByNameOnly = ((FileDataSourceMetaData)meta).isCompareDataSourceByFileNameOnly();
		}
		if (meta instanceof ZalmerioCollectionDSMetaData) {
			meta = ((ZalmerioCollectionDSMetaData)meta).getDsMetaData();
		}
		// -1 means the metadata carries no file modification time; this picks which scan runs
		// below.
		long metaLastModified = -1;
		if (meta instanceof FileDataSourceMetaData) {
			metaLastModified = ((FileDataSourceMetaData)meta).getLastModified();
		}
		boolean newFileFound = false;
		boolean fileDsMatched = false;
		int dsCount = 0;
		boolean throwException = false;
		MultiFilesDataSource mfds = getMultiFilesDataSource();
		LinearMultiDataSourceManager lmdsm = null;
		String metaSourceKey = meta.getSourceKey();
		if (mfds != null) {
			lmdsm = mfds.getDataSourceManager();

			if (writeToDebugLog) writeDebugLog( "Looking for data source matching meta data where data source count is " + lmdsm.getDataSourceCount());

			DataSource ds =  null;
			dsCount = lmdsm.getDataSourceCount();
			FileDataSource fds = null;
			// Name lookup: the named file must be a FileDataSource not yet mapped, with the same
			// source key (a null metadata key matches any).
			int index = lmdsm.getDataSourceIndexByKey( meta.getDsName());
			String dsSourceKey = null;
			if (writeToDebugLog) writeDebugLog( "Index for data source " + meta.getDsName() + " by name is " + index);
			if (index >= 0) {
				ds =  lmdsm.getDataSourceAt( index);
				if ( (mappedDataSources == null || ! mappedDataSources.contains( ds)) && (ds instanceof FileDataSource)) {
					fds = (FileDataSource)ds;
					dsSourceKey = fds.getSourceKey();
					if (metaSourceKey == null || metaSourceKey.equals( dsSourceKey)) {
						// newFileFound records a file not older than the metadata even when the
						// full match below fails; it feeds the failIfNoNewFilesFound check.
						if (metaLastModified == -1 || fds.getLastModified() >= metaLastModified || matchDsByNameOnly) {
							newFileFound = true;
						}
						// && binds tighter than ||, so with name-only matching neither the time
						// nor metaDataMatches is checked.
						if (matchDsByNameOnly || (metaLastModified == -1 || fds.getLastModified() >= metaLastModified) && fds.metaDataMatches( meta)) {
							fileDsMatched = true;
							if (mappedDataSources != null) {
								mappedDataSources.add( ds);
							}
							// Without permission to advance, the position only moves back.
							// Example: current position 4, match at 2 gives 2; match at 6 leaves
							// 4.
							if (allowPositionIncrementation || index < lmdsm.getCurrentPosition()) {
								lmdsm.setPosition( index);
							}
							handleSourceFiles( mfds, lmdsm, dsRequest, index);
							if (writeToDebugLog) writeDebugLog( "Index of matched data source by name is " + index);
							return new MetaDataDataSourceWrapper( ds, true);
						}
						else {
							if (writeToDebugLog) writeDebugLog( "1. Data source by name fails to match meta data");
						}

					}
				}
				else {
					if (writeToDebugLog) writeDebugLog( "2. Data source by name fails to match meta data");
				}
			}
			else {
				if (writeToDebugLog) writeDebugLog( "3. Data source by name fails to match meta data");
			}
			// Walks back from the newest usable file while files are not older than the metadata,
			// so startIndex ends at the oldest such file. Example: times 10, 20, 30, 40 and
			// metadata 25 give indices 3 and 2, stopping at 1, so startIndex is 2. If the newest
			// usable file is already older, startIndex stays 0 and the forward scan covers every
			// file.
			int startIndex = 0;
			if (metaLastModified != -1) {
				for (int i=lmdsm.getDataSourceCount()-1; i>=0; i--) {
					ds =  lmdsm.getDataSourceAt( i);
					if ( (mappedDataSources == null || ! mappedDataSources.contains( ds)) && (ds instanceof FileDataSource)) {
						// The file already tried by name is skipped in each scan.
						if (i == index) {
							continue;
						}
						fds = (FileDataSource)ds;
						dsSourceKey = fds.getSourceKey();
						if ( (metaSourceKey == null || metaSourceKey.equals( dsSourceKey)) && isDataSourceOk( fds)) {
							if (fds.getLastModified() < metaLastModified) {
								break;
							}
							startIndex = i;
							if (! newFileFound) {
								newFileFound = true;
							}
						}
					}
				}
				if (writeToDebugLog) writeDebugLog( "Start index to begin matching of data sources is " + startIndex);
				// Forward from startIndex, the first unmapped usable file with a matching source
				// key and matching metadata wins.
				for (int i=startIndex; i<lmdsm.getDataSourceCount(); i++) {
					ds =  lmdsm.getDataSourceAt( i);
					if ( (mappedDataSources == null || ! mappedDataSources.contains( ds)) && (ds instanceof FileDataSource)) {
						if (i == index) {
							continue;
						}
						fds = (FileDataSource)ds;
						dsSourceKey = fds.getSourceKey();
						if ( (metaSourceKey == null || metaSourceKey.equals( dsSourceKey)) && isDataSourceOk( fds)) {
							if (fds.metaDataMatches( meta)) {
								fileDsMatched = true;
								if (mappedDataSources != null) {
									mappedDataSources.add( ds);
								}
								if (writeToDebugLog) writeDebugLog( "Index of matched data source is " + i);
								if (allowPositionIncrementation || i < lmdsm.getCurrentPosition()) {
									lmdsm.setPosition( i);
								}
								handleSourceFiles( mfds, lmdsm, dsRequest, i);
								return new MetaDataDataSourceWrapper( ds, true);
							}
						}
					}
				}
			}
			else {
				// Without a time, files are scanned newest first and the first usable one whose
				// metadata matches wins.
				for (int i=lmdsm.getDataSourceCount()-1; i>=0; i--) {
					ds =  lmdsm.getDataSourceAt( i);
					if ( (mappedDataSources == null || ! mappedDataSources.contains( ds)) && (ds instanceof FileDataSource)) {
						if (i == index) {
							continue;
						}
						fds = (FileDataSource)ds;
						dsSourceKey = fds.getSourceKey();
						if ( (metaSourceKey == null || metaSourceKey.equals( dsSourceKey)) && isDataSourceOk( fds)) {
							if (fds.metaDataMatches( meta)) {
								if (mappedDataSources != null) {
									mappedDataSources.add( ds);
								}
								fileDsMatched = true;
								if (writeToDebugLog) writeDebugLog( "Index of matched data source (meta has no last modified) is " + i);
								if (allowPositionIncrementation || i < lmdsm.getCurrentPosition()) {
									lmdsm.setPosition( i);
								}
								handleSourceFiles( mfds, lmdsm, dsRequest, i);
								return new MetaDataDataSourceWrapper( ds, true);
							}
						}
					}
				}
			}
		}
		// Reached only without a match. With files present, an exception follows when
		// failIfNoNewFilesFound is set and no file was new enough, or when failIfNoFileDsMatched
		// is set and more than one file exists; its message lists each file's name, length and
		// last modified time.
		if (dsCount > 0 && lmdsm != null) {
			throwException = false;
			if (failIfNoNewFilesFound && ! newFileFound) {
				throwException = true;
			}
			else if (failIfNoFileDsMatched && dsCount > 1 && ! fileDsMatched) {
				throwException = true;
			}
			if (throwException) {
				SimpleDateFormat sdf = new SimpleDateFormat( "MM/dd/yyyy HH:mm:ss.SSS");
				StringBuffer sb = new StringBuffer();
				sb.append( "Failed to get data source for meta data: " + meta + "\nFiles: ");
				for (int i=0; i<lmdsm.getDataSourceCount(); i++) {
					FileDataSource fds = (FileDataSource)lmdsm.getDataSourceAt( i);
					String name = fds.getName();
					long length = fds.getLength();
					long lastModified = fds.getLastModified();
					sb.append( "name: " + name + ", length: " + length + " last modified: " + sdf.format( new Date( lastModified)));
					if (i < lmdsm.getDataSourceCount()-1) {
						sb.append( ", ");
					}
				}
				String errorMessage = sb.toString();
				throw new Exception( errorMessage);
			}
		}
		// Last resort: match by modification time alone, which yields null when the metadata has
		// no time.
		return getDataSourceByMetaDataLastModified( meta, mappedDataSources, allowPositionIncrementation, dsRequest);
	}
	
	/**
	 * SSH sources get an SSH handler bound to their account only when that account is a
	 * TelnetAccount, and null otherwise, in which case handleSourceFiles does nothing; all other
	 * sources get a plain handler.
	 */
	protected SourceFilesHandler getSourceFilesHandler( MultiFilesDataSource mfds, 
			SourceFilesHandlingConfiguration sourceFilesHandlingConfiguration) {
		if (mfds instanceof SshMediaMultiFilesDataSource) {
			SshMediaMultiFilesDataSource sshDs = (SshMediaMultiFilesDataSource)mfds;
			Account acc = sshDs.getAccount();
			if (acc instanceof TelnetAccount) {
				TelnetAccount telnetAccount = (TelnetAccount)acc;
				SSHSourceFilesHandler sshSourceFilesHandler = new SSHSourceFilesHandler( sourceFilesHandlingConfiguration);
				sshSourceFilesHandler.setAccount( telnetAccount);
				return sshSourceFilesHandler;
			}
			else {
				return null;
			}
		}		
		return new SourceFilesHandler( sourceFilesHandlingConfiguration);
	}
	
	/**
	 * Passes the manager, the request's reference time and the matched position to a source files
	 * handler. It runs only with a request whose configuration exists and is not set to keep, a
	 * position above 0 and a positive reference time.
	 */
	protected void handleSourceFiles( MultiFilesDataSource mfds, LinearMultiDataSourceManager lmdsm, DataSourceRequest dsRequest,
			int currPosition) {
		if (dsRequest == null) {
			return;
		}
		SourceFilesHandlingConfiguration sourceFilesHandlingConfiguration = dsRequest.getSourceFilesHandlingConfiguration();
		if (sourceFilesHandlingConfiguration != null && ! sourceFilesHandlingConfiguration.isKeep() && lmdsm != null) {
			if (currPosition > 0 && dsRequest.getReferenceTime() > 0) {
				SourceFilesHandler sourceFilesHandler = getSourceFilesHandler( mfds, sourceFilesHandlingConfiguration);
				if (sourceFilesHandler != null) {
					SourceFilesHandlingRequest sourceFilesHandlingRequest = new SourceFilesHandlingRequest( 
							lmdsm, dsRequest.getReferenceTime(), currPosition);
					sourceFilesHandler.handleSourceData( sourceFilesHandlingRequest);
				}
			}
		}		
	}

	/**
	 * Walks back from the newest file and stops at the first usable one older than the metadata,
	 * so the result is the oldest usable file not older than it. Example: times 10, 20, 30, 40 and
	 * metadata 25 visit 3 then 2 and return index 2. Each visited file moves the position (subject
	 * to allowPositionIncrementation) and is passed to handleSourceFiles. The wrapper is marked
	 * not to use the metadata reference key.
	 */
	protected MetaDataDataSourceWrapper getDataSourceByMetaDataLastModified( DataSourceMetaData meta, 
			HashSet mappedDataSources, boolean allowPositionIncrementation,
			DataSourceRequest dsRequest) {
		long mdLastModified = -1;
		if (meta instanceof ZalmerioCollectionDSMetaData) {
			meta = ((ZalmerioCollectionDSMetaData)meta).getDsMetaData();
		}
		if (meta instanceof FileDataSourceMetaData) {
			mdLastModified = ((FileDataSourceMetaData)meta).getLastModified();
		}
		// Metadata with no time, or a time of 0 or less, cannot be matched this way.
		if (mdLastModified <= 0) {
			return null;
		}
		String metaSourceKey = meta.getSourceKey();
		MultiFilesDataSource mfds = getMultiFilesDataSource();
		DataSource result = null;
		if (mfds != null) {
			LinearMultiDataSourceManager lmdsm = mfds.getDataSourceManager();
			DataSource ds =  null;
			FileDataSource fds = null;
			String dsSourceKey = null;
			long dsLastModified = 0;
			for (int i=lmdsm.getDataSourceCount()-1; i>=0; i--) {
				ds =  lmdsm.getDataSourceAt( i);
				fds = (FileDataSource)ds;
				dsSourceKey = fds.getSourceKey();
				if ( (metaSourceKey == null || metaSourceKey.equals( dsSourceKey)) && isDataSourceOk( fds)) {
					dsLastModified = fds.getLastModified();
					if (dsLastModified < mdLastModified) {
						break;
					}
					if (allowPositionIncrementation || i < lmdsm.getCurrentPosition()) {
						lmdsm.setPosition( i);
					}
					handleSourceFiles( mfds, lmdsm, dsRequest, i);
					result = ds;
				}
			}

		}
		if (result != null && mappedDataSources != null) {
			mappedDataSources.add( result);
		}
		if (result != null) {
			return new MetaDataDataSourceWrapper( result, false);
		}
		return null;
	}

	@Override
	public long getPosition( DataSource ds, DataSourceResult dsr) {
		FileDataReference fdr = null;
		FileDataSource fds = null;
		try {
			if (! (ds instanceof FileDataSource)) {
				return 0;
			}
			fds = (FileDataSource)ds;
			fdr = (FileDataReference)fds.getRef();
			if (fdr == null) {
				return 0;
			}
			return fdr.getPointer();
		}
		catch (Exception e) {
			log.error( "Failed to get position from " + ds, e);
			return 0;
		}
	}

	@Override
	public boolean setFileDataSourceCacheMetadata(boolean cacheMetadata) {
		MultiFilesDataSource mfds = getMultiFilesDataSource();
		boolean previousIsCacheMetadata = false;
		if (mfds != null) {
			LinearMultiDataSourceManager lmdsm = mfds.getDataSourceManager();
			int fileDsCount = lmdsm.getDataSourceCount();
			for (int i=0; i<fileDsCount; i++) {
				DataSource ds = lmdsm.getDataSourceAt( i);
				if (ds instanceof FileDataSource) {
					FileDataSource fds = (FileDataSource)ds;
					if (isDataSourceOk( fds)) {
						previousIsCacheMetadata = fds.isCacheMetadata();
						fds.setCacheMetadata( cacheMetadata);
					}
				}
			}
		}
		return previousIsCacheMetadata;
	}

	@Override
	public DataPacket getNextPacket(LinearDataSource ds, DataSourceResult dsr) {
		if (dsr == null) {
			return null;
		}
		DataPacket dp = new StringDataPacket();
		dp.setData( dsr.getValue());
		CollectionDataRef ref = new CollectionDataRef( dsr.getDataReference());
		dp.setRef( ref);
		dp.setPosition( getPosition( ds, dsr));
		dp.setSource( ds);
		dp.setLength( getLength( dsr));
		return dp;
	}

	@Override
	public boolean useFileNamesMapper() {
		return true;
	}

	@Override
	protected FileLocationInfoQuery createFileLocationInfoQuery() {
		// Starts from the parent's query and, when a current file exists, sets the file name and
		// the file's absolute path on it; otherwise the parent's query is returned as built.
		FileLocationInfoQuery q = super.createFileLocationInfoQuery();
		MultiFilesDataSource mfds = getMultiFilesDataSource();
		if (mfds != null) {
			LinearMultiDataSourceManager lmdsm = mfds.getDataSourceManager();
			if (lmdsm != null) {
				FileDataSource fds = (FileDataSource)lmdsm.getCurrentDataSource();
				if (fds != null) {
					File file = fds.getFile();
					if (file != null) {
						q.setFileName( file.getName());
						q.setDirPath( file.getAbsolutePath());
					}
				} 

			}
		}
		return q;
	}

	/**
	 * The current file is the manager entry at its current position; dsChanged, isChanged,
	 * isDynamic, validateDs and others delegate to it.
	 */
	protected FileDataSource getCurrentFileDs() {
		MultiFilesDataSource mfds = getMultiFilesDataSource();
		if (mfds != null) {
			LinearMultiDataSourceManager lmdsm = mfds.getDataSourceManager();
			if (lmdsm != null) {
				return (FileDataSource)lmdsm.getCurrentDataSource();
			}
		}
		return null;
	}

	@Override
	public boolean dsChanged() {
		FileDataSource fds = getCurrentFileDs();
		if (fds != null) {
			return fds.dsChanged();
		}
		return false;
	}

	@Override
	public boolean isChanged() {
		FileDataSource fds = getCurrentFileDs();
		if (fds != null) {
			return fds.isChanged();
		}
		return false;
	}

	@Override
	public boolean isDynamic() {
		FileDataSource fds = getCurrentFileDs();
		if (fds != null) {
			return fds.isDynamicFile();
		}
		return false;
	}
	
	@Override
	public void updateDs() throws CollectionDataSourceException {

		LogDataSource mfds = getMultiFilesDataSource();
		if (mfds != null) {
			try {
				FileDataSource fds = getCurrentFileDs();
				if (fds != null) {
					DataReference ref = fds.getRef();
					mfds.update();
					fds.goToByRef( ref);
					updateLatestDs();
				}
			} catch (Exception e) {
				log.error( "Failed to update data source", e);
				throw new CollectionDataSourceException( "Failed to update data source");
			}
		}
	}

	@Override
	public boolean validateDs() {
		FileDataSource fds = getCurrentFileDs();
		if (fds != null) {
			File f = fds.getFile();
			boolean result = fds.checkEquals( f);
			if (writeToDebugLog) writeDebugLog( "Check equals for file " + f + " returns " + result);
			return result;
		}
		return false;
	}

	protected boolean isDsError() {
		FileDataSource fds = getCurrentFileDs();
		if (fds != null) {
			boolean result = fds.isError();
			if (writeToDebugLog) writeDebugLog( "isError for file data source " + fds.getID() + " is " + result);
			return result;
		}
		return false;
	}

	@Override
	public void setDataViewMode( int dataViewMode) {
		super.setDataViewMode( dataViewMode);
		FileDataSource fds = getCurrentFileDs();
		if (fds != null) {
			fds.setForwardReadingOnly( true);
		}
	}

	@Override
	public void updateLastModified() {
		FileDataSource fds = getCurrentFileDs();
		if (fds != null) {
			File file = fds.getFile();
			if (file != null) {
				setLastModified( file.lastModified());
			}
		}
	}

	/**
	 * Called by getNextDataSource when moving past a file. The file is deleted from disk only when
	 * SyslogsManager reports the request's collection unit as its default win syslog unit; a
	 * deletion failure is only logged.
	 */
	protected void dsCollected( FileDataSource fds) {
		AdapterCollectionRequest r = getRequest();
		if (r != null) {
			CollectionUnit cu = LogCollectionManager.getInstance().getCollectionUnitsManager().getCollectionUnit( r.getChId());
			if (SyslogsManager.getInstance().isDefaultWinSyslogCollectionUnit( cu)) {
				File file = fds.getFile();
				if (file != null) {
					try {
						FileUtil.deleteFile( file);
					} catch (IOException e) {
						log.error( "Failed to remove syslog file " + file, e);
					}
				}
			}
		}
	}

	@Override
	public boolean isConnected() {
		MultiFilesDataSource mfds = getMultiFilesDataSource();
		if (mfds != null) {
			LinearMultiDataSourceManager lmdsm = mfds.getDataSourceManager();
			return mfds.isAllLocationsEmpty() || (lmdsm != null && lmdsm.getDataSourceCount() > 0);
		}
		return false;
	}

	@Override
	public long getDelta(DataSourceMetaData meta) {
		MultiFilesDataSource mfds = getMultiFilesDataSource();
		if (mfds != null) {
			LinearMultiDataSourceManager lmdsm = mfds.getDataSourceManager();
			if (lmdsm != null) {
				int dsPos = getFileDsPosition( meta);
				if (dsPos != -1 && meta instanceof FileDataSourceMetaData) {
					long delta = 0;
					FileDataSourceMetaData fdsMeta = (FileDataSourceMetaData)meta;
					long metaLength = fdsMeta.getLength();
					for (int i=dsPos; i<lmdsm.getDataSourceCount(); i++) {
						FileDataSource ds =  (FileDataSource)lmdsm.getDataSourceAt( i);
						long length = ds.getLength();
						if (i == dsPos) {
							length -= metaLength; 
						}
						delta += length;
					}
					return delta;
				}
			}
		}
		return -1;
	}
	
	@Override
	public long getDelta(DataSource ds, long dsPosition) {
		if (ds instanceof FileDataSource) {
			MultiFilesDataSource mfds = getMultiFilesDataSource();
			if (mfds != null) {
				LinearMultiDataSourceManager lmdsm = mfds.getDataSourceManager();
				if (lmdsm != null) {
					int dsPos = lmdsm.getDataSourceIndexByKey( ds.getID());
					if (dsPos != -1) {
						long delta = 0;
						for (int i=dsPos; i<lmdsm.getDataSourceCount(); i++) {
							FileDataSource fds =  (FileDataSource)lmdsm.getDataSourceAt( i);
							long length = fds.getLength();
							if (i == dsPos) {
								length -= dsPosition; 
							}
							delta += length;
						}
						return delta;
					}
				}
			}
		}
		return -1;
	}
	
	@Override
	public long getDelta(DataSource ds, DataReference lastRef) {
		if (ds instanceof FileDataSource) {
			MultiFilesDataSource mfds = getMultiFilesDataSource();
			if (mfds != null) {
				LinearMultiDataSourceManager lmdsm = mfds.getDataSourceManager();
				if (lmdsm != null) {
					int dsPos = lmdsm.getDataSourceIndexByKey( ds.getID());
					if (dsPos != -1) {
						long delta = 0;
						for (int i=dsPos; i<lmdsm.getDataSourceCount(); i++) {
							FileDataSource fds =  (FileDataSource)lmdsm.getDataSourceAt( i);
							long length = fds.getLength();
							if (i == dsPos) {
								if (lastRef instanceof FileDataReference) {
									FileDataReference fileDataRef = (FileDataReference)lastRef;
									length -= fileDataRef.getPointer();
								}
							}
							delta += length;
						}
						return delta;
					}
				}
			}
		}
		return -1;
	}
	
	@Override
	public long getDataRefPosition(DataSource ds, DataReference lastRef) {
		if (ds instanceof FileDataSource) {
			if (lastRef instanceof FileDataReference) {
				MultiFilesDataSource mfds = getMultiFilesDataSource();
				if (mfds != null) {
					LinearMultiDataSourceManager lmdsm = mfds.getDataSourceManager();
					if (lmdsm != null) {
						int dsPos = lmdsm.getDataSourceIndexByKey( ds.getID());
						if (dsPos != -1) {
							FileDataSource fds =  (FileDataSource)lmdsm.getDataSourceAt( dsPos);
							long length = fds.getLength();
							FileDataReference fileDataRef = (FileDataReference)lastRef;
							long position = fileDataRef.getPointer();
							if (position <= length) {
								return position;
							}
						}
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Locates the metadata's file by name first, then scans forward from the current position. A
	 * name match before the current position returns -1 without scanning; only zip wrappers and
	 * file sources are compared.
	 */
	protected int getFileDsPosition(DataSourceMetaData meta) {
		MultiFilesDataSource mfds = getMultiFilesDataSource();
		if (mfds != null) {
			LinearMultiDataSourceManager lmdsm = mfds.getDataSourceManager();
			if (lmdsm != null) {
				int currentFileDSpos = lmdsm.getCurrentPosition();
				DataSourceWrapper dsw = null;
				if (meta != null) {
					int index = lmdsm.getDataSourceIndexByKey( meta.getDsName());
					if (index >= 0) {
						dsw = lmdsm.getDataSourceWrapperAt( index);
						if (dsw instanceof ZipDataSourceWrapper || dsw.getDataSource() instanceof FileDataSource) {
							if (dsw.metaDataMatches( meta)) {
								if (index >= currentFileDSpos) {
									return index;
								}
								return -1;
							}
						}
					}
				}
				for (int i=currentFileDSpos; i<lmdsm.getDataSourceCount(); i++) {
					dsw = lmdsm.getDataSourceWrapperAt( i);
					if (dsw instanceof ZipDataSourceWrapper || dsw.getDataSource() instanceof FileDataSource) {
						if (dsw.metaDataMatches( meta)) {
							if (i >= currentFileDSpos) {
								return i;
							}
							return -1;
						}
					}
				}
			}
		}
		return -1;
	}

	@Override
	public boolean isEmpty() {
		MultiFilesDataSource mfds = getMultiFilesDataSource();
		if (mfds != null) {
			return mfds.isAllLocationsEmpty();
		}
		return true;
	}

	@Override
	protected boolean limitRefExceeded( DataReference ref) {
		DataReference limitRef = getLimitRef();
		MultiFilesDataSource mfds = getMultiFilesDataSource();
		if (mfds != null && (ref instanceof FileDataReference) && (limitRef instanceof MultiFilesDataReference)) {
			MultiFilesDataReference limitMultiFilesDataRef = (MultiFilesDataReference)limitRef;
			FileDataSource currentFds = getCurrentFileDs();
			if (currentFds != null) {
				String file = currentFds.getName();
				if (file != null && file.length() > 0) {
					MultiFilesDataReference currentMultiFilesDataRef = 
						MultiFilesDataReference.createFileDataReference( ref, file, -1); 
					return mfds.getDataRefComparator().compare( currentMultiFilesDataRef, limitMultiFilesDataRef) > 0;
				}
			}
		}
		return false;
	}

	/**
	 * Debug messages are logged at error level, and callers write them only when
	 * collection.writeToDebugLog is true; the flag is read once per instance.
	 */
	Logger debugLog = Logger.getLogger( ZalmeRioCollectionMultiFilesDataSource.class);
	boolean writeToDebugLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean( "collection.writeToDebugLog", false);
	
	protected void writeDebugLog(String message, Throwable e) {
		debugLog.error( message, e);
	}

	protected void writeDebugLog(String message) {
		debugLog.error( message);
	}

}

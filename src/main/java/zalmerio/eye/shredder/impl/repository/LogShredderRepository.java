/*
 * Stores shredder results for a log in a shared computation repository under a "computation"
 * directory, along with a serialized wrapper that records the consumer references and the latest
 * metadata already stored. init picks the directory and opens the repository for the main or
 * aggregation group, then loads the previous wrapper, retrying when the first load returns
 * nothing. Models are collected untyped or per source type. saveData first trims old references
 * through updateOldResults, then writes untyped and typed results, merges their metadata, may
 * optimize and flushes; storeData then persists the wrapper and commits and disposes the shared
 * repository. readDataForMeta reads stored results back, and the two reading-session methods
 * bracket reads during which the file repository keeps its file open.
 */
package zalmerio.eye.shredder.impl.repository;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.consumers.DataConsumerRef;
import zalmerio.eye.data.consumers.exceptions.DataConsumerException;
import zalmerio.eye.data.log.store.StoreDataSourceComparator;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRepositoryRequest;
import zalmerio.eye.search.computation.store.SearcComputationSharedMeta;
import zalmerio.eye.search.computation.store.SearcComputationSharedMultiMeta;
import zalmerio.eye.search.computation.store.SearcComputationSharedRepository;
import zalmerio.eye.search.computation.store.SharedRepoisotryAddDataRequest;
import zalmerio.eye.search.computation.store.SharedRepoisotryMergeMetaDataRequest;
import zalmerio.eye.search.computation.store.SharedRepoisotryOptimizeRequest;
import zalmerio.eye.search.computation.store.file.SearcComputationSharedFileMeta;
import zalmerio.eye.search.computation.store.file.SearcComputationSharedFileMultiMeta;
import zalmerio.eye.shredder.impl.LogShredderDataConsumerRef;
import zalmerio.eye.shredder.impl.handler.ShredderDataResults;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerInitRequest;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;
import zalmerio.eye.util.StringUtil;

public class LogShredderRepository {
	/**
	 * Group used when not aggregating; it is also the subdirectory, under the computation
	 * directory, that holds the wrapper file.
	 */
	public static final String REPOSITORY_GROUP = "main";

	public static final String AGG_GROUP = "agg";


	/**
	 * Key under which the wrapper is stored and loaded, so its file is "<group>/obj".
	 */
	public static final String REPOSITORY_KEY = "obj";

	/**
	 * Source name for untyped results and for the merged metadata of a typed save.
	 */
	public static final String NO_TYPE_SOURCE = "noType";

	protected Logger log = Logger.getLogger(getClass());

	protected SearcComputationSharedRepository sharedRepository;

	protected SearchDataRepository repository = null;
	
	protected ShredderQueryInfoHandlerInitRequest handlerInitRequest;
	
	/**
	 * Receives models added without a type; saveData also records each consumer reference here.
	 */
	protected ShredderDataResults shredderDataResults = new ShredderDataResults();
	
	/**
	 * One result set per source type, created when the first model of that type arrives, with its
	 * meta source type already set.
	 */
	protected Map<String, ShredderDataResults> shredderDataResultsByTypes = new HashMap<String, ShredderDataResults>();
	
	protected File repositoryDir = null;
	
	/**
	 * Wrapper loaded at init or created by the first save; aggregation saves go into its nested
	 * agg wrapper, so main and aggregation references stay in separate lists.
	 */
	protected LogShredderRepositoryResultWrapper lastWrapper = null;
	
	protected boolean aggregation = false;

	/**
	 * A null request does nothing, and no repository is opened without a repository path; in both
	 * cases repository stays null, so storeData and saveData later just return true.
	 */
	public void init(ShredderQueryInfoHandlerInitRequest handlerInitRequest) throws DataConsumerException {
		if(handlerInitRequest != null) {
			java.io.File f;
			
			this.handlerInitRequest = handlerInitRequest;

			if (handlerInitRequest.getRepositoryPath() != null) {
				f = handlerInitRequest.getRepositoryPath();

				if (f != null) {
					f = new File(f, "computation");
					this.repositoryDir = f;
				}
			}

			// Aggregation must be set before the group is chosen, because it selects between "agg"
			// and "main".
			setAggregation(handlerInitRequest.isAggregation());

			if (repositoryDir != null) {
				if (isAggregation()) {
					updateMainRepository(AGG_GROUP);
				} else {
					updateMainRepository(REPOSITORY_GROUP);
				}
			}
		}
	}

	protected void updateMainRepository(String repositoryGroup) {
		java.io.File f;
		if (this.repositoryDir != null) {
			SearchDataRepositoryRequest request = new SearchDataRepositoryRequest(repositoryGroup, "");

			String path = this.repositoryDir.getAbsolutePath();

			File repositoryDir = new File(path);

			// A failed mkdirs is only logged; opening continues, and a failed init then leaves the
			// fields unset.
			if (!repositoryDir.exists()) {
				if (!repositoryDir.mkdirs()) {
					log.error("Failed to create search shredder repository dir " + repositoryDir.getAbsolutePath());
				}
			}

			SearchDataRepository repository = new SearchDataRepository(repositoryDir);

			String sharedFileRepositoryPath = repository.getRepositoryPath(request);

			SearchComputationShredderRepository sharedFileRepository = new SearchComputationShredderRepository(
					sharedFileRepositoryPath);
			sharedFileRepository.setGlobalCache(true);
			// The repository is read-only unless the init request asks for write access, and a
			// null request also means read-only.
			if (this.handlerInitRequest == null || !this.handlerInitRequest.isWrite()) {
				sharedFileRepository.setReadOnly(true);
			}

			// The repository fields are only assigned when init succeeds, so a failed open leaves
			// this object without a repository.
			if (sharedFileRepository.init()) {
				this.sharedRepository = sharedFileRepository;
				this.repository = repository;

				SearchDataRepositoryRequest loadReq = new SearchDataRepositoryRequest(repositoryGroup,
						REPOSITORY_KEY);
				loadReq.setReadOnly(true);

				Serializable serializable;

				boolean doLoad = true;
				// In read-only mode, loading is skipped when the wrapper file is missing and its
				// group directory is empty or cannot be listed, so a fresh repository is not
				// polled through the retry delays below.
				if (sharedFileRepository.isReadOnly()) {
					f = new File(repositoryDir, repositoryGroup + "/" + LogShredderRepository.REPOSITORY_KEY);

					if (!f.exists()) {
						java.io.File[] files = f.getParentFile().listFiles();
						if (files == null || files.length == 0) {
							doLoad = false;
						}
					}
				}

				if (doLoad) {
					serializable = repository.loadData(loadReq);

					// nothing loaded, retry a configured number of times
					if (serializable == null) {
						// An interrupt ends the retries early and leaves serializable holding the
						// last result, which is null.
						try {
							// Writers and readers read separate keys; with the defaults of 2
							// attempts and 50 ms, a missing result costs up to three loads and
							// about 100 ms of sleeping.
							int numberOfAttempts = Configuration.getInstance().getPropertiesManager()
									.getPropertyAsInt((this.handlerInitRequest != null && this.handlerInitRequest.isWrite()
									? "shredder.repository.load.writer.noResult.numberOfAttempts"
									: "shredder.repository.load.noResult.numberOfAttempts"), 2);

							long sleepTime = Configuration.getInstance().getPropertiesManager()
									.getPropertyAsLong((this.handlerInitRequest != null && this.handlerInitRequest.isWrite()
									? "shredder.repository.load.writer.noResult.sleep"
									: "shredder.repository.load.noResult.sleep"), 50);

							for (int i = 0; i < numberOfAttempts; i++) {

								Thread.sleep(sleepTime);

								serializable = repository.loadData(loadReq);

								if (serializable != null) {
									break;
								}
							}
						} catch (InterruptedException e) {

						}
					}

					// A result that is not a wrapper is ignored, and an error is logged only when
					// the file exists and is non-empty, so a missing or empty file counts as a
					// fresh start.
					if (serializable instanceof LogShredderRepositoryResultWrapper) {
						lastWrapper = (LogShredderRepositoryResultWrapper) serializable;
					} else {
						f = new File(repository.getPath(), repositoryGroup + "/" + REPOSITORY_KEY);
						if (f.exists() && f.length() > 0) {
							log.error("Failed to load data for repository " + repository.getPath());
						}
					}
				}
			}
		}
	}

	/**
	 * Writes the wrapper under the current group's key and returns the store result; without a
	 * repository it returns true.
	 */
	public boolean storeData(LogShredderRepositoryResultWrapper wrapper, boolean shouldRunMaintenance) {
		if (repository != null) {

			SearchDataRepositoryRequest request = new SearchDataRepositoryRequest(
							isAggregation() ? AGG_GROUP : REPOSITORY_GROUP, REPOSITORY_KEY);
			request.setData(wrapper);

			boolean result = repository.storeData(request);
			
			if (sharedRepository != null) {
				// Maintenance runs when the caller asks for it or when the force-clean property is
				// set.
				if (shouldRunMaintenance || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("shredder.repository.forceCleanRepository", false)) {
					sharedRepository.setShouldRunMaintenance(true);
				}
				// Commit and dispose run whether or not the wrapper store succeeded.
				sharedRepository.commit();
				sharedRepository.dispose();
			}
			return result;
		}

		return true;
	}

	public SearcComputationSharedRepository getSharedRepository() {
		return sharedRepository;
	}

	public void setSharedRepository(SearcComputationSharedRepository sharedRepository) {
		this.sharedRepository = sharedRepository;
	}

	public SearchDataRepository getRepository() {
		return repository;
	}

	public void setRepository(SearchDataRepository repository) {
		this.repository = repository;
	}

	public static String getRepositoryGroup() {
		return REPOSITORY_GROUP;
	}


	public void addShredderDataModel(String repositoryKey, ShredderDataModel model) {
		addShredderDataModel(repositoryKey, null, model);
	}
	
	/**
	 * A null type sends the model to the untyped results; any other type goes to its own result
	 * set, created on first use.
	 */
	public void addShredderDataModel(String repositoryKey, String repositoryType, ShredderDataModel model) {
		ShredderDataResults currShredderDataResults = shredderDataResults;
		
		if(repositoryType != null) {
			currShredderDataResults = shredderDataResultsByTypes.get(repositoryType);
			
			if(currShredderDataResults == null) {
				currShredderDataResults = new ShredderDataResults();
				currShredderDataResults.getOrCreateMeta().setSourceType(repositoryType);
				shredderDataResultsByTypes.put(repositoryType, currShredderDataResults);
			}
		}	
		
		currShredderDataResults.addShredderDataModel(repositoryKey, model);
	}

	/**
	 * Returns true without writing when there are no untyped results, no request or no shared
	 * repository; a failed flush throws DataConsumerException.
	 */
	public boolean saveData(LogShredderRepositorySaveRequest saveReq) throws Exception {
		Serializable ser;
		if (shredderDataResults != null && saveReq != null) {
			LogShredderDataConsumerRef lastRef = saveReq.getRef();

			shredderDataResults.addConsumerRef(lastRef);

			SharedRepoisotryAddDataRequest req;

			SearcComputationSharedRepository sharedRepository = getSharedRepository();
			if (sharedRepository != null) {

				this.handlerInitRequest.getLogId();

				// Runs before the new data is added: it drops old references from the wrapper and
				// re-adds the metadata still kept, and its result, or the request's own flag,
				// decides whether storeData asks for maintenance.
				boolean doMaintenance = updateOldResults(Configuration.getInstance().getPropertiesManager()
								.getPropertyAsBoolean(
										"shredder.repository.doClean.notMaintenance.enabled", true),
						saveReq) || saveReq.isDoMaintenance();
				
				req = new SharedRepoisotryAddDataRequest();
				 req.setDataSer(shredderDataResults);
				 
				 boolean hasTypes = shredderDataResultsByTypes != null && !shredderDataResultsByTypes.isEmpty();

				DataConsumerRef mainRef = lastRef.getRef();
				
				// The time range and the full and source settings come only from the main
				// reference; without one, the untyped request keeps its defaults.
				if (mainRef != null) {
					req.setStartTime(mainRef.getMinTime());
					req.setEndTime(mainRef.getMaxTime());

					req.setFull(true);
					req.setSource(NO_TYPE_SOURCE);
				}
	
				// With typed results, the untyped request adds no metadata of its own and instead
				// lists the related types; the combined metadata is built by the merge below.
				if(hasTypes) {
					req.setAddMeta(false);
					shredderDataResults.getOrCreateMeta().setRelatedSourcesTypes(new HashSet<String>(shredderDataResultsByTypes.keySet()));
				}

				ser = sharedRepository.addData(req);
				
				// The merge request starts with the untyped metadata, then takes each type's
				// metadata, skipping types whose addData returns null; the merged result replaces
				// ser.
				if(hasTypes && ser != null) {
					SharedRepoisotryMergeMetaDataRequest mergeReq = new SharedRepoisotryMergeMetaDataRequest();
					mergeReq.setSource(NO_TYPE_SOURCE);

					mergeReq.addMetaDataSer(ser);
					
					for(Map.Entry<String, ShredderDataResults> entry : shredderDataResultsByTypes.entrySet()) {
						String key = entry.getKey();
						
						ShredderDataResults value = entry.getValue();
						
						req = new SharedRepoisotryAddDataRequest();
						 // Each typed result set records the same consumer reference as the
						 // untyped one.
						 value.addConsumerRef(lastRef);
						 
						 req.setDataSer(value);
						 
						 if (mainRef != null) {
								req.setStartTime(mainRef.getMinTime());
								req.setEndTime(mainRef.getMaxTime());
							}
						 
							req.setAddMeta(false);
							
							req.setFull(true);
							req.setSource(key);
							ser = sharedRepository.addData(req);
							
							if(ser != null) {
								mergeReq.addMetaDataSer(ser);
							}
					}
				
					 ser = sharedRepository.mergeMetaData(mergeReq);
				}

				// Optimization runs only after a typed, non-aggregation save, is on by default,
				// and passes the limits straight from config with -1 as their default.
				if (hasTypes && ser != null && Configuration.getInstance().getPropertiesManager()
						.getPropertyAsBoolean("shredder.repository.optimize.enabled", true)) {
					if (!saveReq.isAggregation()) {
						long optimizeMinTime = Configuration.getInstance().getPropertiesManager()
								.getPropertyAsLong("shredder.repository.optimize.minTime", -1);

						int optimizeMinUnits = Configuration.getInstance().getPropertiesManager()
								.getPropertyAsInt("shredder.repository.optimize.minUnits", -1);

						SharedRepoisotryOptimizeRequest optimizeRequest = new SharedRepoisotryOptimizeRequest();
						optimizeRequest.setMetaSer(ser);
						optimizeRequest.setMinUnits(optimizeMinUnits);
						optimizeRequest.setMinTime(optimizeMinTime);

						sharedRepository.optimize(optimizeRequest);
					}
				}

				// Flush comes before the failure check, so a write failure throws before any
				// wrapper pointing at the new data is stored.
				sharedRepository.flush();

				if (sharedRepository.isFailed()) {
					throw new DataConsumerException(
							"Failed to write respository data in path " + repository.getPath());
				}
				
				LogShredderRepositoryResultWrapper wrapper = lastWrapper;
				
				if(wrapper == null) {
					wrapper = new LogShredderRepositoryResultWrapper();
					lastWrapper = wrapper;
				}

				// Aggregation saves update the nested agg wrapper, creating it when absent; other
				// saves update the wrapper itself.
				if(saveReq.isAggregation()) {
					LogShredderRepositoryResultWrapper aggWrapper = wrapper.getAggWrapper();
					
					if(aggWrapper == null) {
						aggWrapper = new LogShredderRepositoryResultWrapper();
						wrapper.setAggWrapper(aggWrapper);
					}
					
					aggWrapper.addConsumerRef(lastRef);
					aggWrapper.setData(ser);
				} else {
					wrapper.addConsumerRef(lastRef);
					wrapper.setData(ser);
				}

				return storeData(wrapper, doMaintenance);
			}
		}
		
		return true;
	}

	/**
	 * Counts how many of the oldest consumer references to drop from the front of the wrapper's
	 * list, first by age and then by maintenance position, and drops them. It then re-adds the
	 * remaining previous metadata and returns true when anything was dropped.
	 */
	protected boolean updateOldResults(boolean doClean, LogShredderRepositorySaveRequest saveReq) {
		int ignoreCount = 0;

		LogShredderRepositoryResultWrapper lastWrapper = this.lastWrapper;

		// Aggregation saves work on the nested agg wrapper; if it is null, nothing is dropped.
		if(saveReq.isAggregation() && lastWrapper != null) {
			lastWrapper = lastWrapper.getAggWrapper();
		}

		if (doClean && lastWrapper != null) {
			ArrayList<LogShredderDataConsumerRef> lconsumerRefList = lastWrapper.getConsumerRefList();
			if (lconsumerRefList != null && !lconsumerRefList.isEmpty()) {
				long cleanTime = Configuration.getInstance().getPropertiesManager()
						.getPropertyAsLong("shredder.repository.cleanTime.maxTime", -1);
				long cleanTimeUnit = Configuration.getInstance().getPropertiesManager()
						.getPropertyAsLong("shredder.repository.cleanTime.maxTimeUnit", 86400000L);

				// The max time is counted in units, a day by default; for example, 7 becomes 7 *
				// 86400000 = 604800000 ms. The default of -1 turns the age check off.
				if(cleanTimeUnit > 0 && cleanTime > 0) {
					cleanTime = cleanTime * cleanTimeUnit;
				}

				int minUnits = Configuration.getInstance().getPropertiesManager()
						.getPropertyAsInt("shredder.repository.cleanTime.minUnits", 1);

				// At least one reference is always kept.
				if (minUnits <= 0) {
					minUnits = 1;
				}

				if (cleanTime >= 0 && lconsumerRefList.size() > minUnits) {
					long currentTime = System.currentTimeMillis();

					long limitTime = (currentTime - cleanTime);

					if(cleanTimeUnit > 0) {
						// The limit is rounded down to a unit boundary; with a day unit, a limit
						// of 90000000 becomes 86400000.
						limitTime = limitTime - (limitTime % cleanTimeUnit);
					}

					// No more than size minus minUnits references are dropped; for example, 5
					// references with minUnits 1 allow at most 4.
					int size = lconsumerRefList.size() - minUnits;

					// Counting stops at the first reference that is missing, has no created time,
					// or is not older than the limit, so only a leading run is dropped.
					for (LogShredderDataConsumerRef logShredderDataConsumerRef : lconsumerRefList) {
						if (ignoreCount >= size) {
							break;
						}

						if (cleanTime >= 0) {
							if (logShredderDataConsumerRef.getRef() == null) {
								break;
							}

							long createdTime = logShredderDataConsumerRef.getRef().getCreatedTime();

							if (createdTime <= 0 || createdTime >= limitTime) {
								break;
							}
						}

						ignoreCount++;
					}
				}
			}
		}

		// Maintenance continues from ignoreCount and drops further references whose last data
		// reference sorts before the request's first maintenance reference; this phase applies no
		// minimum-units rule.
		if(saveReq != null && saveReq.isDoMaintenance()) {
			if(lastWrapper != null && saveReq.getMainetenanceFirstRef() != null) {
				ArrayList<LogShredderDataConsumerRef> lconsumerRefList = lastWrapper.getConsumerRefList();
				if (lconsumerRefList != null && !lconsumerRefList.isEmpty()) {
					StoreDataSourceComparator com = new StoreDataSourceComparator();

					DataReference df1, df2, mainetenanceFirstRef;
					boolean clearAll = false;
					int compare;

					mainetenanceFirstRef = saveReq.getMainetenanceFirstRef();

					df1 = mainetenanceFirstRef;

					long cleanTime = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsLong("shredder.repository.maintenance.minTime", -1);
					long cleanTimeUnit = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsLong("shredder.repository.maintenance.minTimeUnit", 86400000L);

					// The same rounding as above applies; a minTime of -1 turns off the
					// created-time guard below.
					long limitTime = (System.currentTimeMillis() - cleanTime);

					if(cleanTimeUnit > 0) {
						limitTime = limitTime - (limitTime % cleanTimeUnit);
					}

					// A store file reference with block id -1 drops every reference from
					// ignoreCount onward, regardless of the comparison, within the time guard.
					if (df1 instanceof StoreFileDataReference sfds) {
						if (sfds.getBlockId() == -1) {
							clearAll = true;
						}
					}


					for (int i = 0; i < lconsumerRefList.size(); i++) {
						if (i < ignoreCount) {
							continue;
						}

						LogShredderDataConsumerRef logShredderDataConsumerRef = lconsumerRefList.get(i);

						if (logShredderDataConsumerRef == null || logShredderDataConsumerRef.getRef() == null) {
							break;
						}

						String startDataRefKey = logShredderDataConsumerRef.getRef().getLastDataRefKey();
						if (StringUtil.isNotEmpty(startDataRefKey)) {
							df2 = DataReference.createInstanceFromKey(startDataRefKey);

							compare = com.compare(df1, df2);
							// Counting stops at the first reference that does not sort before the
							// maintenance point, is too recent, or has no last data key.
							if (clearAll || compare > 0) {
								if (cleanTime >= 0) {

									long createdTime = logShredderDataConsumerRef.getRef().getCreatedTime();

									if (createdTime <= 0 || createdTime >= limitTime) {
										break;
									}
								}

								ignoreCount++;
							} else {
								break;
							}
						} else {
							break;
						}
					}
				}
			}
		}

		boolean result = ignoreCount > 0;

		// The dropped prefix is removed by copying the tail into a new list; with 5 references and
		// ignoreCount 2, references 3 to 5 remain.
		if (lastWrapper != null && ignoreCount > 0) {
			ArrayList<LogShredderDataConsumerRef> lconsumerRefList = lastWrapper.getConsumerRefList();
			ArrayList<LogShredderDataConsumerRef> newList = new ArrayList<LogShredderDataConsumerRef>(
					lconsumerRefList.subList(ignoreCount, lconsumerRefList.size()));

			lastWrapper.setConsumerRefList(newList);
		}

		// Remaining previous metadata is re-added with dataChanged false under the untyped source,
		// so the repository keeps it alongside the new data.
		SearcComputationSharedRepository sharedRepository = getSharedRepository();
		if (sharedRepository != null) {

			SharedRepoisotryAddDataRequest req = new SharedRepoisotryAddDataRequest();

			this.handlerInitRequest.getLogId();
			
			if (lastWrapper != null) {
				Serializable data = lastWrapper.getData();
				
				if(data != null) {
					// The stored data must be a meta; any other type throws ClassCastException.
					SearcComputationSharedMeta meta = (SearcComputationSharedMeta) data;
					
					req.setPreviousMeta(meta);
					req.setDataChanged(false);
					req.setSource(NO_TYPE_SOURCE);
					
					// For appended multi-metadata, the first ignoreCount parts are skipped to
					// match the number of dropped references, and each remaining part is re-added
					// on its own; any other meta is re-added whole.
					if(meta instanceof SearcComputationSharedFileMultiMeta multiMeta) {
						if(multiMeta.isAppendedResults()) {
							List<SearcComputationSharedFileMeta> metas = multiMeta.getMetas();
							
							if(metas != null) {
								int count = 0;
								
								for(SearcComputationSharedFileMeta m : metas) {
									if(count < ignoreCount) {
										count++;
										
										continue;
									}
									
									req.setPreviousMeta(m);
									
									sharedRepository.addData(req);
								}
							}
						} else {
							sharedRepository.addData(req);
						}
					} else {
						sharedRepository.addData(req);
					}
					

					req = new SharedRepoisotryAddDataRequest();
				}
				
			}
		}

		return result;
	}

	public ShredderDataResults getShredderDataResults() {
		return shredderDataResults;
	}

	public void setShredderDataResults(ShredderDataResults shredderDataResults) {
		this.shredderDataResults = shredderDataResults;
	}

	public LogShredderRepositoryResultWrapper getLastWrapper() {
		return lastWrapper;
	}

	public void setLastWrapper(LogShredderRepositoryResultWrapper lastWrapper) {
		this.lastWrapper = lastWrapper;
	}

	/**
	 * Looks up ser under the untyped source and returns null when ser is null or the data found is
	 * not shredder results. For multi-metadata, the first part is the untyped results, as saveData
	 * merges them first, and each further part is merged into that object.
	 */
	public ShredderDataResults readDataForMeta(LogShredderRepoisotryDataFilter filter, Serializable ser) {
		if(ser != null) {
			Serializable data = sharedRepository.getData(NO_TYPE_SOURCE, ser);
			 Iterator multiMetaIterator = null;
			
			if(data instanceof SearcComputationSharedMultiMeta multiData) {
				multiMetaIterator = multiData.getMultiMetaIterator();
				if(multiMetaIterator.hasNext()) {
					data = sharedRepository.getData(NO_TYPE_SOURCE, (Serializable) multiMetaIterator.next());
				}
			} 


			if(data instanceof ShredderDataResults results) {
				
				if(multiMetaIterator != null) {
					// A null or empty type filter accepts every part, and a part with a null
					// source is always merged.
					Set<String> dataTypes = filter != null ? filter.getDataTypes() : null;
					
					 boolean isEmpty = CollectionUtils.isEmpty(dataTypes);
					
					while (multiMetaIterator.hasNext()) {
						SearcComputationSharedMeta meta = (SearcComputationSharedMeta) multiMetaIterator.next();

						String source = meta.getSource();

						if (source != null && !isEmpty && !dataTypes.contains(source)) {
							continue;

						}

						data = sharedRepository.getData(source, meta);

						if(data instanceof ShredderDataResults) {
							results.mergeDataModels((ShredderDataResults) data);
						}
					}
				}
				
				return results;
			}

		}
		
		return null;
	}

	public Map<String, ShredderDataResults> getShredderDataResultsByTypes() {
		return shredderDataResultsByTypes;
	}

	public void setShredderDataResultsByTypes(Map<String, ShredderDataResults> shredderDataResultsByTypes) {
		this.shredderDataResultsByTypes = shredderDataResultsByTypes;
	}

	public boolean isAggregation() {
		return aggregation;
	}

	public void setAggregation(boolean aggregation) {
		this.aggregation = aggregation;
	}

	public void startReadingOnlyWorking() {
		// Only the file repository honors the keep-open flag; any other shared repository is left
		// as is, and completeReadingOnlyWorking clears the flag again.
		if (this.sharedRepository instanceof SearchComputationShredderRepository) {
			SearchComputationShredderRepository fileRepository = (SearchComputationShredderRepository) this.sharedRepository;

			fileRepository.setKeepFileOpen(true);
		}
	}

	public void completeReadingOnlyWorking() {
		if (this.sharedRepository instanceof SearchComputationShredderRepository) {
			SearchComputationShredderRepository fileRepository = (SearchComputationShredderRepository) this.sharedRepository;

			fileRepository.setKeepFileOpen(false);
		}
	}
	
}

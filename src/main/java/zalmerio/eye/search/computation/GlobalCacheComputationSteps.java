/*
 * Groups cached results of an over-time search function into a ladder of configured step sizes and
 * merges full groups into the next larger step. init() reads the step table and per-step limits
 * from configuration, finds the request's step and clones the function as a template; it must
 * succeed before addData() does anything. addData() queues incoming results in the list of their
 * step and raises needToUpdateSteps when a list grows too long. updateStepsData() then merges each
 * step's queued entries into one entry of the next step and stores it through the shared
 * repository, so merged data can climb several steps in one call.
 */
package zalmerio.eye.search.computation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataTruncateRequest;
import zalmerio.eye.search.computation.function.delegate.SearchCacheOverTimeComputationFunction;
import zalmerio.eye.search.computation.store.SearcComputationSharedMeta;
import zalmerio.eye.search.computation.store.SearcComputationSharedRepository;
import zalmerio.eye.search.computation.store.SharedRepoisotryAddDataRequest;
import zalmerio.eye.site.SystemUserConext;

public class GlobalCacheComputationSteps {

	protected static Logger log = Logger.getLogger(GlobalCacheComputationSteps.class);

	/**
	 * Parsed step table in configured order; position i here matches list i in
	 * globalCacheIntervals.
	 */
	protected zalmerio.eye.search.computation.GlobalCacheComputationSteps.StepUnitInfo[] steps = null;

	protected long[] stepsMinTime = null;
	protected int[] minValues = null;
	protected int[] maxValues = null;
	/**
	 * Position of the step equal to the request's step, -1 until init() finds one; addData() and
	 * updateStepsData() only touch this step and larger positions.
	 */
	protected int globalCacheMainIndex = -1;
	protected long globalCacheMainStep = -1;
	/**
	 * One queue of pending requests per step; an entry stays null until that step first receives
	 * data.
	 */
	protected List<List<SharedRepoisotryAddDataRequest>> globalCacheIntervals = null;
	protected SearchDataRequest request;
	protected SearchDataComputationFunction func;
	/**
	 * Template cloned from func in init(); each merge resets its external step and cache before
	 * cloning accumulators from it.
	 */
	protected SearchDataComputationFunction delegateFunction;
	/**
	 * Used to read back payloads that were released from queued requests, by way of their previous
	 * meta.
	 */
	protected SearcComputationSharedRepository sharedReadRepository = null;
	protected SearcComputationSharedRepository sharedRepository = null;
	protected String inputModelSource = null;
	/**
	 * maxMemory plus the configured overflow percent, or -1 when maxMemory is not positive, which
	 * turns off truncation.
	 */
	protected long maxMemoryOverFlow = -1;
	protected long maxMemory = -1;
	/**
	 * When true, merged memory is checked once after all entries are merged, rather than after
	 * each entry.
	 */
	protected boolean checkForTruncateAtEnd = true;
	protected String performanceQuery;
	/**
	 * Raised by addData() once a queue exceeds 110% of its step's maxValues; cleared at the start
	 * of updateStepsData().
	 */
	protected boolean needToUpdateSteps = false;

	public GlobalCacheComputationSteps(SearchDataRequest request, SearchDataComputationFunction func,
			SearcComputationSharedRepository sharedRepository, SearcComputationSharedRepository sharedReadRepository,
			String inputModelSource) {
		this.request = request;
		this.func = func;
		this.sharedRepository = sharedRepository;
		this.sharedReadRepository = sharedReadRepository;
		this.inputModelSource = inputModelSource;
	}

	/**
	 * Returns false if func is not an over-time cache function, the request's step is not in the
	 * table, or any setting fails to parse; in that case delegateFunction stays null and addData()
	 * ignores all input.
	 */
	public boolean init() throws Exception {
		if (!(func instanceof SearchCacheOverTimeComputationFunction)) {

			return false;
		}

		String stepsStr = Configuration.getInstance().getPropertiesManager().getProperty(
				"complexQuery.globalCache.multiSteps.stepsUnits",
				"60000,300000,3600000,86400000,604800000,2592000000,31536000000");
		String stepsUnitsMinTimeStr = Configuration.getInstance().getPropertiesManager()
				.getProperty("complexQuery.globalCache.multiSteps.stepsUnitsMinTime", "");
		double minTimePerUnit = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsDouble("complexQuery.globalCache.multiSteps.minTimePerUnit", 0.5);
		String stepsUnitsMinValuesStr = Configuration.getInstance().getPropertiesManager()
				.getProperty("complexQuery.globalCache.multiSteps.stepsUnitsMinValues", "");
		int minValuesPerUnit = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsInt("complexQuery.globalCache.multiSteps.minValuesPerUnit", 5);
		String stepsUnitsMaxValuesStr = Configuration.getInstance().getPropertiesManager()
				.getProperty("complexQuery.globalCache.multiSteps.stepsUnitsMaxValues", "");
		int maxValuesPerUnit = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsInt("complexQuery.globalCache.multiSteps.maxValuesPerUnit", 20);
		long maxMemoryTemp = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsLong("complexQuery.globalCache.multiSteps.maxMemory", -1);
		// A negative setting keeps whatever setMaxMemory() stored, or -1.
		if (maxMemoryTemp >= 0) {
			maxMemory = maxMemoryTemp;
		}
		checkForTruncateAtEnd = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("complexQuery.globalCache.multiSteps.checkForTruncateAtEndOnly",
						checkForTruncateAtEnd);

		try {

			double MEMORY_OVERFLOW_PERCENT = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsDouble("complexQuery.memory.overflow.percent", 0.20);
			// Worked example: maxMemory 1000 with the default 0.20 gives 1000 + 200 = 1200.
			maxMemoryOverFlow = maxMemory > 0 ? (maxMemory + (long) (maxMemory * MEMORY_OVERFLOW_PERCENT)) : -1;

			String[] stepsStrSplit = stepsStr.split(",");
			if (stepsStrSplit.length > 0) {
				String[] minTimeStrSplit = stepsUnitsMinTimeStr.split(",");
				String[] minValuesStrSplit = stepsUnitsMinValuesStr.split(",");
				String[] maxValuesStrSplit = stepsUnitsMaxValuesStr.split(",");
				steps = new zalmerio.eye.search.computation.GlobalCacheComputationSteps.StepUnitInfo[stepsStrSplit.length];
				globalCacheIntervals = new ArrayList<List<SharedRepoisotryAddDataRequest>>(steps.length);
				for (int i = 0; i < stepsStrSplit.length; i++) {
					zalmerio.eye.search.computation.GlobalCacheComputationSteps.StepUnitInfo info = new zalmerio.eye.search.computation.GlobalCacheComputationSteps.StepUnitInfo();
					steps[i] = info;
					// A blank entry leaves step at 0, which never equals a positive request step.
					if (stepsStrSplit[i].length() > 0) {
						info.step = Long.parseLong(stepsStrSplit[i]);
					}

					// A per-step list is used only when it has exactly as many entries as the step
					// table; a -1 entry, or a list of another length, falls back to the per-unit
					// default, e.g. step 60000 times 0.5 gives minTime 30000.
					if (minTimeStrSplit.length == stepsStrSplit.length) {
						info.minTime = Long.parseLong(minTimeStrSplit[i]);
						if (info.minTime == -1) {
							info.minTime = (long) (info.step * minTimePerUnit);
						}
					} else {
						info.minTime = (long) (info.step * minTimePerUnit);
					}

					if (minValuesStrSplit.length == stepsStrSplit.length) {
						info.minValues = Integer.parseInt(minValuesStrSplit[i]);
						if (info.minValues == -1) {
							info.minValues = minValuesPerUnit;
						}
					} else {
						info.minValues = minValuesPerUnit;
					}

					if (maxValuesStrSplit.length == stepsStrSplit.length) {
						info.maxValues = Integer.parseInt(maxValuesStrSplit[i]);
						if (info.maxValues == -1) {
							info.maxValues = maxValuesPerUnit;
						}
					} else {
						info.maxValues = maxValuesPerUnit;
					}

					// Fills every slot so later set(i, ...) calls have a position to replace.
					globalCacheIntervals.add(null);
				}

				// The first equal step wins if the table lists one value twice.
				for (int i = 0; i < steps.length; i++) {
					if (steps[i].step == request.getStep()) {
						this.globalCacheMainIndex = i;
						this.globalCacheMainStep = steps[i].step;
						break;
					}
				}

				delegateFunction = (SearchDataComputationFunction) func.clone();

				return globalCacheMainIndex != -1;
			} else {
				return false;
			}
		} catch (Exception e) {
			log.error("Failed to init GlobalCacheComputationSteps with steps " + stepsStr, e);
		}

		return false;
	}

	/**
	 * Queues one result under the step taken from its previous meta, or under the main step if
	 * there is no meta or its step is not positive; a request with neither meta nor data is
	 * dropped.
	 */
	public void addData(SharedRepoisotryAddDataRequest req) {
		if (delegateFunction == null) {
			return;
		}

		SearcComputationSharedMeta meta = req.getPreviousMeta();
		if (meta == null && req.getDataSer() == null) {
			return;
		}

		long step = meta != null && meta.getStep() > 0 ? meta.getStep() : globalCacheMainStep;

		if (step <= 0) {
			return;
		}

		// the request goes to its own step; pending intervals of smaller steps are dropped
		for (int i = steps.length - 1; i >= globalCacheMainIndex; i--) {

			// A step that matches no table entry queues nothing, but smaller queues from the main
			// step up are still cleared.
			if (steps[i].step == step) {

				List<SharedRepoisotryAddDataRequest> list = globalCacheIntervals.get(i);
				if (list == null) {
					list = new ArrayList<SharedRepoisotryAddDataRequest>();
					globalCacheIntervals.set(i, list);
				}

				list.add(req);
				// Worked example: maxValues 20 gives (int) 22.0 = 22, so the flag is raised on the
				// 23rd entry.
				int size = (int) (steps[i].maxValues * 1.1);
				if (list.size() > size) {
					needToUpdateSteps = true;
				}

			} else if (steps[i].step > 0 && steps[i].step < step) {
				List<SharedRepoisotryAddDataRequest> list = globalCacheIntervals.get(i);

				if (list != null && !list.isEmpty()) {
					list.clear();
				}
			}

		}

	}

	/**
	 * Returns the last meta returned by the shared repository, or prevSer if nothing was stored.
	 */
	public Serializable updateStepsData(Serializable prevSer) throws Exception {
		needToUpdateSteps = false;
		Serializable result = prevSer;

		// The largest step is skipped because it has no next step to merge into.
		for (int i = globalCacheMainIndex; i < (steps.length - 1); i++) {
			if (steps[i].minValues > 0) {
				List<SharedRepoisotryAddDataRequest> list = globalCacheIntervals.get(i);
				List<SharedRepoisotryAddDataRequest> nextList = null;
				// A queue below minValues waits for more data.
				while (list != null && !list.isEmpty() && list.size() >= steps[i].minValues) {
					long time = System.currentTimeMillis();

					SharedRepoisotryAddDataRequest req = updateStepsData(list, steps[i], steps[i + 1]);
					// Neither the time span nor the count threshold was met; larger steps are not
					// processed in this call either.
					if (req == null) {
						return result;
					}
					Serializable metaSer = sharedRepository.addData(req);

					if (metaSer != null) {
						result = metaSer;

						// Appending here lets the next loop pass merge this entry upward again in
						// the same call.
						List<SharedRepoisotryAddDataRequest> tmpList = globalCacheIntervals.get(i + 1);
						if (tmpList == null) {
							tmpList = new ArrayList<SharedRepoisotryAddDataRequest>();
							globalCacheIntervals.set(i + 1, tmpList);
						}
						tmpList.add(req);
						if (this.performanceQuery != null) {
							logPerfomance("merge intervals of " + steps[i].step + " into step " + steps[i + 1].step
									+ " with " + list.size() + " values , next values "
									+ (nextList == null ? 0 : nextList.size()) + " and time diff of "
									+ (req.getEndTime() - req.getStartTime()), System.currentTimeMillis() - time);

						}

						// The merged request now stands for these entries in the next step's
						// queue.
						list.clear();
						if (nextList != null) {
							req.setDataSer(null);
							list = nextList;
							globalCacheIntervals.set(i, list);
						}

					} else {
						// Storing failed, so the held data of entries with a previous meta is
						// released; the requests stay queued and are read back from the read
						// repository next time.
						for (SharedRepoisotryAddDataRequest sharedRepoisotryAddDataRequest : list) {
							if (sharedRepoisotryAddDataRequest.getPreviousMeta() != null) {
								sharedRepoisotryAddDataRequest.setDataSer(null);
							}
						}

						return result;
					}
				}
				// Drops in-memory payloads of entries that have a previous meta after merging;
				// they are later reloaded through it.
				if (list != null) {
					for (SharedRepoisotryAddDataRequest sharedRepoisotryAddDataRequest : list) {
						if (sharedRepoisotryAddDataRequest.getPreviousMeta() != null) {
							sharedRepoisotryAddDataRequest.setDataSer(null);
						}
					}

				}

			}
		}

		return result;
	}

	/**
	 * Merges one queue into a single full request for nextStep, or returns null if the queue is
	 * not ready.
	 */
	private SharedRepoisotryAddDataRequest updateStepsData(List<SharedRepoisotryAddDataRequest> list,
			StepUnitInfo currentStep, StepUnitInfo nextStep) throws Exception {
		boolean passMinTime = false;
		long timeDiff = -1;
		if (currentStep.minTime > 0) {
			// check time diff
			long sTime = 0;
			long eTime = 0;

			// Takes the earliest start and latest end across entries, using the meta's times when
			// an entry has no start time of its own.
			for (SharedRepoisotryAddDataRequest sharedRepoisotryAddDataRequest : list) {
				long startTime = sharedRepoisotryAddDataRequest.getStartTime();
				long endTime = sharedRepoisotryAddDataRequest.getEndTime();
				if (startTime <= 0) {
					SearcComputationSharedMeta meta = sharedRepoisotryAddDataRequest.getPreviousMeta();
					if (meta == null) {
						// An entry with no start time and no meta ends the scan, so the span
						// covers only the entries before it.
						break;
					} else {
						startTime = meta.getStartTime();
						endTime = meta.getEndTime();
					}
				}

				if (sTime <= 0 || startTime < sTime) {
					sTime = startTime;
				}
				if (eTime <= 0 || endTime > eTime) {
					eTime = endTime;
				}
			}

			if (eTime > 0 && sTime >= 0) {
				timeDiff = eTime - sTime;

				passMinTime = timeDiff >= currentStep.minTime;

			}
		}

		// The queue is merged once its span reaches minTime or its size reaches maxValues; e.g.
		// with minTime 30000, entries spanning 45000 pass regardless of count.
		if (!passMinTime && currentStep.maxValues > 0) {
			if (list.size() < currentStep.maxValues) {
				return null;
			}
		}

		// Retargets the shared template to the next step; stepFunc, cloned after initCache(),
		// accumulates the merge.
		SearchCacheOverTimeComputationFunction stepDelegateFunc = (SearchCacheOverTimeComputationFunction) delegateFunction;
		stepDelegateFunc.setExternalStep(nextStep.step);
		stepDelegateFunc.initCache();
		SearchCacheOverTimeComputationFunction stepFunc = (SearchCacheOverTimeComputationFunction) stepDelegateFunc
				.clone();

		Serializable tmpSer;

		SearchDataTruncateRequest truncateRequest;

		boolean checkForMemory = false;
		int count = 0;

		for (SharedRepoisotryAddDataRequest sharedRepoisotryAddDataRequest : list) {
			count++;
			checkForMemory = true;
			// A fresh clone per entry, so each payload is loaded into an otherwise unchanged copy
			// of the template.
			SearchCacheOverTimeComputationFunction tmpFunction = (SearchCacheOverTimeComputationFunction) stepDelegateFunc
					.clone();

			// Released payloads are reloaded from the read repository through the entry's previous
			// meta.
			tmpSer = sharedRepoisotryAddDataRequest.getDataSer() != null ? sharedRepoisotryAddDataRequest.getDataSer()
					: sharedReadRepository.getData(getInputModelSource(),
							sharedRepoisotryAddDataRequest.getPreviousMeta());
			tmpFunction.updateFromFunctionSerialiaze(tmpSer);
			stepFunc.mergeFunction(tmpFunction);

			// Releases each payload that has a previous meta as soon as it is merged, to limit
			// memory held by the list; it is reloaded through that meta if storing fails.
			if (sharedRepoisotryAddDataRequest.getPreviousMeta() != null) {
				sharedRepoisotryAddDataRequest.setDataSer(null);
			}

			// Per-entry truncation is used only when end-only checking is off and an overflow
			// limit exists.
			if (!checkForTruncateAtEnd && maxMemoryOverFlow > 0) {
				long memorySize = stepFunc.getMemorySize();
				if (maxMemoryOverFlow > 0 && memorySize > maxMemoryOverFlow) {
					truncateRequest = new SearchDataTruncateRequest();
					// Truncates to maxMemory and to the configured instance limit.
					truncateRequest.setTruncateNumber(Configuration.getInstance().getPropertiesManager()
							.getPropertyAsLong("complexQuery.instances.max", -1));
					truncateRequest.setTruncateMemory(maxMemory);
					stepFunc.truncate(truncateRequest);
					// Skips the final check while the last entry's merge was already truncated.
					checkForMemory = false;

				}
			}
		}

		if (checkForMemory && maxMemoryOverFlow > 0) {
			long memorySize = stepFunc.getMemorySize();

			if (maxMemoryOverFlow > 0 && memorySize > maxMemoryOverFlow) {
				truncateRequest = new SearchDataTruncateRequest();
				truncateRequest.setTruncateNumber(Configuration.getInstance().getPropertiesManager()
						.getPropertyAsLong("complexQuery.instances.max", -1));
				truncateRequest.setTruncateMemory(maxMemory);
				stepFunc.truncate(truncateRequest);
			}
		}

		SharedRepoisotryAddDataRequest req = new SharedRepoisotryAddDataRequest(getInputModelSource(), null);

		tmpSer = stepFunc.getFunctionSerialiaze();
		req.setDataSer(tmpSer);
		long startTime = stepFunc.getStartTime();
		long endTime = stepFunc.getEndTime();
		// Times are copied only when both are positive, leaving the request's own defaults
		// otherwise.
		if (startTime > 0 && endTime > 0) {
			req.setStartTime(startTime);
			req.setEndTime(endTime);
		}
		req.setStep(nextStep.step);
		// The result goes to the next step, marked full.
		req.setFull(true);
		return req;

	}

	/**
	 * Stores ser in the shared repository and returns the repository's result, or ser itself when
	 * there is no repository or the store returns null.
	 */
	protected Serializable updateSeriealizeWithShare(Serializable ser) {
		if (sharedRepository != null) {
			SharedRepoisotryAddDataRequest req = new SharedRepoisotryAddDataRequest(getInputModelSource(), ser);

			// The time range is attached only for a global-cache repository and only when ser is a
			// computation function.
			if (sharedRepository.isGlobalCache() && ser instanceof SearchDataComputationFunction) {
				SearchDataComputationFunction func = (SearchDataComputationFunction) ser;

				long startTime = func.getStartTime();
				long endTime = func.getEndTime();
				if (startTime > 0 && endTime > 0) {
					req.setStartTime(startTime);
					req.setEndTime(endTime);
				}
			}

			req.setFull(true);
			Serializable tmpSer = sharedRepository.addData(req);

			if (tmpSer != null) {
				ser = tmpSer;
			}
		}
		return ser;
	}

	public long getGlobalCacheMainStep() {
		return globalCacheMainStep;
	}

	public void setGlobalCacheMainStep(long globalCacheMainStep) {
		this.globalCacheMainStep = globalCacheMainStep;
	}

	public List<List<SharedRepoisotryAddDataRequest>> getGlobalCacheIntervals() {
		return globalCacheIntervals;
	}

	public void setGlobalCacheIntervals(List<List<SharedRepoisotryAddDataRequest>> globalCacheIntervals) {
		this.globalCacheIntervals = globalCacheIntervals;
	}

	public SearcComputationSharedRepository getSharedReadRepository() {
		return sharedReadRepository;
	}

	public void setSharedReadRepository(SearcComputationSharedRepository sharedReadRepository) {
		this.sharedReadRepository = sharedReadRepository;
	}

	public SearcComputationSharedRepository getSharedRepository() {
		return sharedRepository;
	}

	public void setSharedRepository(SearcComputationSharedRepository sharedRepository) {
		this.sharedRepository = sharedRepository;
	}

	public String getInputModelSource() {
		return inputModelSource;
	}

	public void setInputModelSource(String inputModelSource) {
		this.inputModelSource = inputModelSource;
	}

	public void setMaxMemory(long maxMemory) {
		this.maxMemory = maxMemory;
	}

	public String getPerformanceQuery() {
		return performanceQuery;
	}

	public void setPerformanceQuery(String performanceQuery) {
		this.performanceQuery = performanceQuery;
	}

	/**
	 * Writes a basic-level audit event with the message, the elapsed ms and the performance query
	 * text; does nothing when no query is set.
	 */
	protected void logPerfomance(String message, long time) {
		if (performanceQuery == null) {
			return;
		}

		String info = performanceQuery;

		if (info != null) {
			AuditManager.getInstance()
					.write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
							"VIEW", "Complex Search", "SEARCH_ENGINE",
							message + " in " + time + " ms with info " + info));
		}

	}

	public boolean isNeedToUpdateSteps() {
		return needToUpdateSteps;
	}

	public void setNeedToUpdateSteps(boolean needToUpdateSteps) {
		this.needToUpdateSteps = needToUpdateSteps;
	}

	/**
	 * One row of the step table: step size, the minimum span that allows a merge, and the counts
	 * that gate merging and flag an update.
	 */
	public static class StepUnitInfo {
		long step;
		long minTime;
		int minValues;
		int maxValues;
	}
}

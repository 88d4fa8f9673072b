/*
 * Rolls a stream of record timestamps into nested minute, hour, day and whole-run result frames,
 * and leaves the per-frame data to a list of child aggregators. The main aggregator created here
 * drives reading. Each record time reaches updateResult, which truncates the previous and new
 * times with Calendar, opens a new current frame when the finest enabled unit changes, and keeps
 * frames in per-unit caches until the enclosing hour or day closes. Closing merges the cached
 * frames through each child's mergeResults, registers the merged frame in the shared
 * TimeFramesAggregatorResults and passes it up to the next coarser cache. doFinal flushes whatever
 * is still cached, and when a consumer and a query are configured, invokeConsumer hands data to
 * the consumer and can reset all results mid-run.
 */
package zalmerio.eye.data.aggregate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import zalmerio.eye.analytics.analyzer.AnalyzerHelper;
import zalmerio.eye.data.aggregate.admin.AggregationConf;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.util.DateUtil;

public class TimeFrameAggragator extends AbstractAggregator {
	public static final String TIME_FRAME_AGGREGATOR_TYPE = "TIME_FRAME_AGGREGATOR";
	public static final String TIME_FRAMES_AGGREGATOR_TYPE = "TIME_FRAMES_AGGREGATOR";
	public static final String AGGREGATION_RESULT = "AGGREGATION_RESULT";

	/**
	 * Fixed lengths in milliseconds (60000, 3600000 and 86400000) are added to truncated frame
	 * starts to get end times, and are compared with dumpInterval to pick the dump boundary.
	 */
	public static final long MINUTE = 60 * 1000;
	public static final long HOUR = 60 * MINUTE;
	public static final long DAY = 24 * HOUR;

	/**
	 * Holds every registered frame by unit; createResult replaces it, so references taken earlier
	 * point at the old tree after a reset.
	 */
	protected TimeFramesAggregatorResults timeResult;
	/**
	 * The open frame at the finest enabled unit (minute, then hour, then day, else all); it is
	 * null before the first record and after reset, which is how updateResult detects a first
	 * call.
	 */
	protected TimeFrameAggregatorResult currentResult;
	protected ArrayList aggregators = new ArrayList();

	/**
	 * Lists of frames keyed "hour", "day" and "all", each waiting to be merged into one frame of
	 * that unit; a first call creates them only for enabled units, so a lookup for a disabled unit
	 * returns null.
	 */
	protected HashMap cacheResults = new HashMap();

	/**
	 * lastTime and lastReadTime are the previous call's values and start at -1; maxTime and
	 * maxReadTime track the values reported to the consumer.
	 */
	protected long lastTime = -1;
	protected long maxTime = -1;
	protected long lastReadTime = -1;
	protected long maxReadTime = -1;
	/**
	 * Selects the boundary that triggers updateResultsLists: HOUR or DAY, with -1 turning it off.
	 */
	protected long dumpInterval = DAY;

	protected Aggregator mainAggregator;
	/**
	 * Set once any record time truncates to before the previous one, and nothing in this class
	 * clears it; while it is set, opening a frame first looks up a frame already registered for
	 * that time, and the "all" cache is sorted before merging.
	 */
	protected boolean needsToSort = false;

	protected AggregationDataConsumer aggDataConsumer = null;
	protected AggregationDataQuery aggDataQuery = null;

	/**
	 * Scratch calendars reused across calls; each call reloads them from lastTime or time before
	 * truncating, so their earlier contents never matter.
	 */
	protected Calendar lastCal = null;
	protected Calendar newCal = null;
	protected Calendar lastDumpCal = null;

	protected AggregationInfo lastAggregationInfo;

	/**
	 * Scratch calendar for the DateUtil step calculations in invokeConsumer.
	 */
	Calendar cal = null;

	public void setAggreagators(Aggregator[] aggs) {
		setAggreagators(Arrays.asList(aggs));
	}

	public void init(AggregationConf conf) {
		super.init(conf);

		// Runs after super.init(conf) because createMainAggregator initialises the new aggregator
		// with conf and this aggregator's status.
		createMainAggregator();
		aggDataConsumer = conf.getAggDataConsumer();
		aggDataQuery = conf.getAggDataQuery();
	}

	public void init() {
		super.init();
	}

	/**
	 * The LogTimeFrameAggregator is linked back to this object with setTimeFrameAgg and shares its
	 * conf and status.
	 */
	protected void createMainAggregator() {
		LogTimeFrameAggregator agg = new LogTimeFrameAggregator();
		agg.setTimeFrameAgg(this);
		agg.init(conf);
		agg.setStatus(super.getStatus());
		this.mainAggregator = agg;
	}

	/**
	 * Clears and refills the existing list, so the object returned by getAggregators stays the
	 * same; setAggregators replaces the reference instead.
	 */
	public void setAggreagators(List list) {
		this.aggregators.clear();
		this.aggregators.addAll(list);
	}

	public AggregationResult aggregate(boolean flush) {
		// Creates the main aggregator lazily when init(conf) has not run, then copies the
		// execution status of a non-null result onto this aggregator.
		if (mainAggregator == null)
			createMainAggregator();

		AggregationResult result = mainAggregator.aggregate(flush);

		if (result != null)
			setExecStatus(result.getExecStatus());
		return result;
	}

	public void updateResult(long time, long readTime) {
		updateResult(time, readTime, null);
	}

	/**
	 * Called once per record time. Each call with a new minute, hour or day shifts frames through
	 * the caches, so calls are expected in time order; an earlier time sets needsToSort instead.
	 */
	public void updateResult(long time, long readTime,
			AggregationInfo aggregationInfo) {

		boolean consumerInvoked = false;
		{

			// The consumer runs before the frames move. When it sends data it also resets the
			// results, making currentResult null so this record opens fresh frames. A time past a
			// positive configured end time stops here and leaves lastTime unchanged.
			if (aggDataConsumer != null && aggDataQuery != null) {
				consumerInvoked = invokeConsumer(time, readTime, true,
						aggregationInfo);
				long endTime = conf.getEndTime();
				if (endTime > 0 && time > endTime)
					return;
			}

			this.lastAggregationInfo = aggregationInfo;

			// firstTime also holds right after a consumer reset, so the caches are rebuilt then as
			// well.
			boolean firstTime = this.currentResult == null;
			if (firstTime) {
				if (conf.isHourDis())
					cacheResults.put("hour", new ArrayList());
				if (conf.isDayDis())
					cacheResults.put("day", new ArrayList());
				if (conf.isTotal())
					cacheResults.put("all", new ArrayList());
			}

			if (lastCal == null)
				lastCal = Calendar.getInstance();

			// On the first call lastTime is -1, which gives a calendar just before the epoch;
			// firstTime forces the needed frames in that case.
			lastCal.setTimeInMillis(lastTime);
			lastCal.set(Calendar.MILLISECOND, 0);
			lastCal.set(Calendar.SECOND, 0);

			if (newCal == null)
				newCal = Calendar.getInstance();

			newCal.setTimeInMillis(time);
			newCal.set(Calendar.MILLISECOND, 0);
			newCal.set(Calendar.SECOND, 0);

			if (lastDumpCal == null)
				lastDumpCal = Calendar.getInstance();

			lastDumpCal.setTimeInMillis(lastTime);
			lastDumpCal.set(Calendar.MILLISECOND, 0);
			lastDumpCal.set(Calendar.SECOND, 0);

			// needToUpdate asks for a dump to the child aggregators; ignoreCache records that the
			// frame in result is already in a cache, so it is not added again at a coarser level.
			boolean needToUpdate = false;
			boolean ignoreCache = false;

			// From here lastTime holds the new time, while the calendars still hold the truncated
			// previous value.
			lastTime = time;
			this.lastReadTime = readTime;

			TimeFrameAggregatorResult result = null;

			long lastCalMs = lastCal.getTimeInMillis();
			long newCalMs = newCal.getTimeInMillis();

			// A minute frame opens when the truncated minute differs, on a first call, or after a
			// consumer reset. Example: previous 10:06:59 and new 10:07:00.400 truncate to 10:06
			// and 10:07, so a frame from 10:07 to 10:08 is opened.
			if (conf.isMinDis()
					&& (consumerInvoked || firstTime || lastCalMs != newCalMs)) {

				if (newCalMs < lastCalMs)
					this.needsToSort = true;

				// Going backwards, the frame already registered for that minute is reopened, if
				// one exists, so the children continue from their stored results.
				if (this.needsToSort) {
					TimeFrameAggregatorResult r = getTimeResult()
							.getTimeFrameResult("minute", newCalMs);
					if (r != null) {
						resetToOldResult(r);
					} else {
						createCurrentResult();
					}
				} else
					createCurrentResult();

				result = currentResult;

				result.setStartTime(newCalMs);
				result.setEndTime(newCalMs + MINUTE);

			}

			// check for hour differences
			lastCal.set(Calendar.MINUTE, 0);
			// The hour comparison reuses the same calendars, so the minute comparison above must
			// finish first.
			newCal.set(Calendar.MINUTE, 0);
			lastDumpCal.set(Calendar.MINUTE, 0);

			lastCalMs = lastCal.getTimeInMillis();
			newCalMs = newCal.getTimeInMillis();

			if (conf.isHourDis()) {

				// Same hour, or the very first frame: the new minute frame joins the hour cache
				// and is merged when the hour ends.
				if (!consumerInvoked && lastCalMs == newCalMs
						|| result != null && firstTime) {

					if (result != null) {
						ArrayList list = (ArrayList) cacheResults.get("hour");
						list.add(result);
						ignoreCache = true;
					}

				} else {
					if (newCalMs < lastCalMs)
						this.needsToSort = true;

					// With no minute frame, the hour is the finest unit and gets a fresh or
					// reopened current frame spanning one hour.
					if (result == null) {
						if (this.needsToSort) {
							TimeFrameAggregatorResult r = getTimeResult()
									.getTimeFrameResult("hour", newCalMs);
							if (r != null) {
								resetToOldResult(r);
							} else {
								createCurrentResult();
							}
						} else
							createCurrentResult();

						result = currentResult;
						if (result != null) {
							result.setStartTime(newCalMs);
							result.setEndTime(newCalMs + HOUR);
						}
					} else {

						// With minutes on, the hour cache is merged into the hour that just ended
						// (lastCalMs), and the new minute frame is cached only after the merge, so
						// it is not counted in the old hour. Example: previous 09:59 and new 10:00
						// produce a merged frame from 09:00 to 10:00.
						TimeFrameAggregatorResult result2 = result;
						result = aggregateCacheResults("hour", true);
						if (result != null) {
							result.setStartTime(lastCalMs);
							result.setEndTime(lastCalMs + HOUR);
						}

						// Going backwards, the children reload their stored hour-level state for
						// the target hour, if a frame for it exists.
						if (this.needsToSort) {
							TimeFrameAggregatorResult r = getTimeResult()
									.getTimeFrameResult("hour", newCalMs);
							if (r != null)
								resetToOldUnitResult(r, "hour");
						}

						ArrayList list = (ArrayList) cacheResults.get("hour");
						list.add(result2);

					}

				}

			}

			// With an hourly dump interval, crossing an hour boundary since the last call asks for
			// a dump; lastDumpCal was truncated to the hour above.
			if (dumpInterval != -1 && dumpInterval == HOUR) {
				if (lastDumpCal.getTimeInMillis() != newCalMs)
					needToUpdate = true;
			}

			// check for day differences
			lastCal.set(Calendar.HOUR_OF_DAY, 0);
			// Times are now truncated to midnight in the default time zone, and the day checks
			// below compare these values.
			newCal.set(Calendar.HOUR_OF_DAY, 0);

			// lastDumpCal is truncated to the day only for a daily dump interval, so the day
			// comparison below fires only with that setting.
			if (dumpInterval == DAY)
				lastDumpCal.set(Calendar.HOUR_OF_DAY, 0);

			lastCalMs = lastCal.getTimeInMillis();
			newCalMs = newCal.getTimeInMillis();
			if (conf.isDayDis()) {
				// Same day: the frame in result joins the day cache unless it already went into
				// the hour cache. With minutes and hours on, that frame is a merged hour after an
				// hour change, so completed hours collect here.
				if (!consumerInvoked && lastCalMs == newCalMs
						|| result != null && firstTime) {

					if (result != null && !ignoreCache) {
						ArrayList list = (ArrayList) cacheResults.get("day");
						list.add(result);
						ignoreCache = true;
					}

				} else {
					if (newCalMs < lastCalMs)
						this.needsToSort = true;

					// With neither a minute nor an hour frame, the day is the finest unit and gets
					// a fresh or reopened current frame.
					if (result == null) {

						if (this.needsToSort) {
							TimeFrameAggregatorResult r = getTimeResult()
									.getTimeFrameResult("day", newCalMs);
							if (r != null) {
								resetToOldResult(r);
							} else
								createCurrentResult();
						} else
							createCurrentResult();

						result = currentResult;
						if (result != null) {
							result.setStartTime(newCalMs);
							result.setEndTime(newCalMs + DAY);
						}
					} else {
						TimeFrameAggregatorResult result2 = result;
						// When minutes and hours are both on, result is the hour just merged above
						// and closes this day; otherwise result2 is the finer frame that opened the new day.
						if (conf.isMinDis() && conf.isHourDis()) {
							((ArrayList) cacheResults.get("day")).add(result);
							result2 = null;
						}
						// Merges the cache into the day that just ended (lastCalMs) and registers
						// it under "day".
						result = aggregateCacheResults("day", true);
						if (result != null) {
							result.setStartTime(lastCalMs);
							result.setEndTime(lastCalMs + DAY);
						}

						if (this.needsToSort) {
							TimeFrameAggregatorResult r = getTimeResult()
									.getTimeFrameResult("day", newCalMs);
							if (r != null)
								resetToOldUnitResult(r, "day");
						}

						// The frame that opens the new day is cached only after the merge, so it
						// counts toward the new day.
						ArrayList list = (ArrayList) cacheResults.get("day");
						if (result2 != null)
							list.add(result2);

					}

				}
			}

			// For a daily interval the truncated day of the last call is compared with the new
			// day, so the first record of a new day triggers the dump.
			if (dumpInterval != -1 && dumpInterval == DAY) {
				if (lastDumpCal.getTimeInMillis() != newCalMs)
					needToUpdate = true;
			}

			// With only the total on, the first call opens the single current frame and later
			// calls reuse it; otherwise the frame in result joins the "all" cache unless a finer
			// cache already holds it.
			if (conf.isTotal()) {
				if (result == null) {
					if (currentResult == null) {
						createCurrentResult();
						result = currentResult;
					}
				} else if (!ignoreCache) {
					ArrayList list = (ArrayList) cacheResults.get("all");
					list.add(result);
				}
			}

			// Dumps are skipped on a first call.
			if (needToUpdate && !firstTime) {

				updateResultsLists();

			}
		}

	}

	/**
	 * Drops all frames by building new results; updateResult then treats the null currentResult as
	 * a first call.
	 */
	protected void reset() {
		createResult();
		currentResult = null;
	}

	/**
	 * Closes the run. The caches are flushed only with totals on, from finest to coarsest, because
	 * each merged frame must join the next cache before that cache merges. The consumer then gets
	 * a final call without reset.
	 */
	public void doFinal() {

		boolean includeAnalytics = false;
		if (timeResult != null && conf.isTotal()) {
			AnalyticsAggregator analyticsAggregator = getAnalyticsAggregator();

			// the analytics aggregator is finished first so the totals can be updated at the end
			if (analyticsAggregator != null) {
				includeAnalytics = true;
				analyticsAggregator.doFinal();
			}

			TimeFrameAggregatorResult result = null;

			if (lastCal == null)
				lastCal = Calendar.getInstance();

			// The open hour and day are those of the last record seen.
			lastCal.setTimeInMillis(lastTime);
			lastCal.set(Calendar.MILLISECOND, 0);
			lastCal.set(Calendar.SECOND, 0);
			lastCal.set(Calendar.MINUTE, 0);
			long lastCalMs = lastCal.getTimeInMillis();

			// aggregate res from cache
			if (conf.isHourDis()) {
				result = aggregateCacheResults("hour", true);
				if (result != null) {
					result.setStartTime(lastCalMs);
					result.setEndTime(lastCalMs + HOUR);
				}
			}

			lastCal.set(Calendar.HOUR_OF_DAY, 0);
			lastCalMs = lastCal.getTimeInMillis();
			if (conf.isDayDis()) {

				if (result != null) {
					ArrayList list = (ArrayList) cacheResults.get("day");
					list.add(result);
				}

				result = aggregateCacheResults("day", true);
				if (result != null) {
					result.setStartTime(lastCalMs);
					result.setEndTime(lastCalMs + DAY);
				}

			}

			if (conf.isTotal()) {
				if (result != null) {
					ArrayList list = (ArrayList) cacheResults.get("all");
					list.add(result);
				}

				// The "all" merge spans from the earliest to the latest cached frame. If nothing
				// was cached, the current frame stands for the total, and bounds left at zero are
				// filled from the overall results.
				result = aggregateCacheResults("all", true, true);
				if (result == null)
					result = currentResult;

				if (result != null && result.getStartTime() == 0)
					result.setStartTime(timeResult.getStartTime());

				if (result != null && result.getEndTime() == 0)
					result.setEndTime(timeResult.getEndTime());
			}
			if (includeAnalytics)
				updateTotalAnalyticsEvents();
		}

		// The last record's times feed the final consumer call when they exceed what was sent
		// already.
		if (lastTime > maxTime)
			maxTime = lastTime;

		if (lastReadTime > maxReadTime)
			maxReadTime = lastReadTime;

		if (aggDataConsumer != null && aggDataQuery != null)
			invokeConsumer(maxTime, maxReadTime, false, this.lastAggregationInfo);
	}

	/**
	 * When the list holds several AnalyticsAggregator instances the last one wins; null when there
	 * is none.
	 */
	protected AnalyticsAggregator getAnalyticsAggregator() {

		AnalyticsAggregator analyticsAgg = null;
		for (int i = 0; i < aggregators.size(); i++) {
			if (aggregators.get(i) instanceof AnalyticsAggregator)
				analyticsAgg = (AnalyticsAggregator) aggregators.get(i);
		}
		return analyticsAgg;
	}

	/**
	 * Recomputes analytics totals on every registered frame of each enabled unit, after the
	 * analytics aggregator has finished.
	 */
	protected void updateTotalAnalyticsEvents() {

		TimeFrameAggregatorResult[] results = null;
		if (conf.isMinDis()) {
			results = timeResult.getMinuteTimeFrameResults();
			updateTotalAnalyticsEvents(results);
		}

		if (conf.isHourDis()) {
			results = timeResult.getHourTimeFrameResults();
			updateTotalAnalyticsEvents(results);
		}

		if (conf.isDayDis()) {
			results = timeResult.getDayTimeFrameResults();
			updateTotalAnalyticsEvents(results);
		}

		if (conf.isTotal()) {
			results = new TimeFrameAggregatorResult[] { timeResult
					.getAllTimeFrameResult() };
			updateTotalAnalyticsEvents(results);
		}
	}

	protected void updateTotalAnalyticsEvents(TimeFrameAggregatorResult[] results) {

		if (results == null)
			return;

		TimeFrameAggregatorResult result = null;

		for (int i = 0; i < results.length; i++) {
			result = results[i];
			if (result != null)
				AnalyzerHelper.updateTotalAnalyticsEvents(result);
		}

	}

	protected TimeFrameAggregatorResult aggregateCacheResults(String time, boolean clearCache) {
		return aggregateCacheResults(time, clearCache, false);
	}

	/**
	 * A missing or empty cache returns null and changes nothing. Otherwise the cached frames are
	 * merged, and the merged frame is labelled with the unit and registered in timeResult. The
	 * cache is emptied, and minute data listed for clearing is dropped from the source frames.
	 */
	protected TimeFrameAggregatorResult aggregateCacheResults(String time, boolean clearCache,
			boolean all) {

		TimeFrameAggregatorResult result = null;
		ArrayList list = (ArrayList) cacheResults.get(time);

		if (list == null || list.size() <= 0)
			return result;

		TimeFrameAggregatorResult[] tfrs = (TimeFrameAggregatorResult[]) list
				.toArray(new TimeFrameAggregatorResult[list.size()]);

		// Only the "all" merge is ordered, because its start and end come from the first and last
		// frame below.
		if (all && needsToSort)
			Arrays.sort(tfrs, TimeFrameAggregatorResult.aggTimeFrameComp);

		result = mergeResults(tfrs, time);

		if (result != null) {
			// Example: day frames for two consecutive days give a total from the first midnight to
			// the end of the second day.
			if (all && tfrs.length > 0) {
				result.setStartTime(tfrs[0].getStartTime());
				result.setEndTime(tfrs[tfrs.length - 1].getEndTime());
			}

			result.setTimeUnit(time);
			getTimeResult().addTimeFrameAggregatorResult(time, result);
		}

		list.clear();

		removeMinResults(tfrs);

		return result;

	}

	/**
	 * Acts only on minute frames, judged by the first frame's unit, and only when conf is a
	 * LogAggregationConf naming data types to clear; each named type is removed from every frame
	 * after the merge.
	 */
	protected void removeMinResults(TimeFrameAggregatorResult[] tfrs) {

		if (tfrs == null || tfrs.length == 0)
			return;

		if (!tfrs[0].getTimeUnit().equals("minute"))
			return;

		HashSet resultToClear = null;
		if (conf instanceof LogAggregationConf)
			resultToClear = ((LogAggregationConf) conf).getMinResultToClear();

		if (resultToClear == null || resultToClear.isEmpty())
			return;

		Iterator iter = resultToClear.iterator();
		String type;
		while (iter.hasNext()) {
			type = (String) iter.next();
			for (int i = 0; i < tfrs.length; i++)
				tfrs[i].removeResultData(type);
		}

	}

	/**
	 * Hands a list of registered hour or day frames to every child aggregator.
	 */
	protected void updateResultsList(ArrayList list) {

		if (list == null)
			return;

		for (int i = 0; i < aggregators.size(); i++) {
			AbstractAggregator agg = (AbstractAggregator) aggregators.get(i);
			agg.updateResultsList(list);
		}
	}

	protected void updateResultsLists() {
		ArrayList list = getTimeResult().getHourTimeFrameResultsList();
		if (list != null)
			updateResultsList(list);

		list = getTimeResult().getDayTimeFrameResultsList();
		if (list != null)
			updateResultsList(list);

	}

	protected void updateResults() {

		TimeFrameAggregatorResult[] results = getTimeResult().getHourTimeFrameResults();
		if (results != null)
			updateResults(results);

		results = getTimeResult().getDayTimeFrameResults();
		if (results != null)
			updateResults(results);

	}

	protected void updateResults(TimeFrameAggregatorResult[] results) {
		if (results == null)
			return;

		for (int i = 0; i < aggregators.size(); i++) {
			AbstractAggregator agg = (AbstractAggregator) aggregators.get(i);
			agg.updateResults(results);
		}
	}

	/**
	 * Stores the aggregator's result under AGGREGATION_RESULT; mergeResults and the reset methods
	 * read each child's result back from that parameter under the child's key.
	 */
	public AggregationResultData initResultWithParams(AbstractAggregator aggregator,
			AggregationResultData result) {
		initResultWithParams(aggregator.getResult(), result);
		return result;
	}

	protected AggregationResultData initResultWithParams(AggregationResult aggResultData,
			AggregationResultData result) {
		result.addResultParameterStr(TimeFrameAggragator.AGGREGATION_RESULT, aggResultData);
		return result;
	}

	/**
	 * Replaces the whole result tree and has every child start a new result; currentResult is left
	 * alone, so reset clears it itself.
	 */
	public void createResult() {
		timeResult = new TimeFramesAggregatorResults(TIME_FRAMES_AGGREGATOR_TYPE);
		result = timeResult;

		for (int i = 0; i < aggregators.size(); i++) {
			AbstractAggregator agg = (AbstractAggregator) aggregators.get(i);
			agg.createResult();
		}
	}

	public void resetCurrentResult() {
		for (int i = 0; i < aggregators.size(); i++) {
			AbstractAggregator agg = (AbstractAggregator) aggregators.get(i);
			agg.resetResult();
		}
	}

	public void resetToOldResult(AggregationResult ores) {
		TimeFrameAggregatorResult result = (TimeFrameAggregatorResult) ores;
		resetToOldResult(result);
	}

	/**
	 * Reopens a time. When a frame is open, each child reloads the result stored in oldresult
	 * under its key, or starts empty when none is stored. A new frame at the finest enabled unit
	 * then becomes current and is registered; oldresult itself is not reused.
	 */
	public void resetToOldResult(TimeFrameAggregatorResult oldresult) {

		if (currentResult != null) {
			for (int i = 0; i < aggregators.size(); i++) {
				AbstractAggregator agg = (AbstractAggregator) aggregators.get(i);
				AggregationResultData data = oldresult.getResultData(agg.getKey());
				if (data != null && data.getResultParameter(AGGREGATION_RESULT) != null)
					agg.resetToOldResult((AggregationResult) data.getResultParameter(AGGREGATION_RESULT));
				else
					agg.resetResult();
			}
		}
		currentResult = new TimeFrameAggregatorResult();
		if (conf.isMinDis()) {
			currentResult.setTimeUnit("minute");
			getTimeResult().addTimeFrameAggregatorResult("minute", currentResult);
		} else if (conf.isHourDis()) {
			currentResult.setTimeUnit("hour");
			getTimeResult().addTimeFrameAggregatorResult("hour", currentResult);
		} else if (conf.isDayDis()) {
			currentResult.setTimeUnit("day");
			getTimeResult().addTimeFrameAggregatorResult("day", currentResult);
		} else {
			currentResult.setTimeUnit("all");
			getTimeResult().addTimeFrameAggregatorResult("all", currentResult);
		}

	}

	public void resetToOldUnitResult(AggregationResult ores, String unit) {
		if (ores instanceof TimeFrameAggregatorResult)
			resetToOldUnitResult((TimeFrameAggregatorResult) ores, unit);
	}

	/**
	 * Unlike resetToOldResult, children with no stored result keep their state, and currentResult
	 * is not replaced.
	 */
	public void resetToOldUnitResult(TimeFrameAggregatorResult oldresult, String unit) {

		for (int i = 0; i < aggregators.size(); i++) {
			AbstractAggregator agg = (AbstractAggregator) aggregators.get(i);
			AggregationResultData data = oldresult.getResultData(agg.getKey());
			if (data != null && data.getResultParameter(AGGREGATION_RESULT) != null) {
				agg.resetToOldUnitResult((AggregationResult) data.getResultParameter(AGGREGATION_RESULT),
						unit);
			}
		}

	}

	/**
	 * Children are reset only when a frame was already open, so the first frame of a run keeps
	 * what createResult gave them; the unit follows the same minute, hour, day, all priority as
	 * resetToOldResult.
	 */
	protected void createCurrentResult() {

		if (currentResult != null)
			resetCurrentResult();

		currentResult = new TimeFrameAggregatorResult();
		if (conf.isMinDis()) {
			currentResult.setTimeUnit("minute");
			getTimeResult().addTimeFrameAggregatorResult("minute", currentResult);
		} else if (conf.isHourDis()) {
			currentResult.setTimeUnit("hour");
			getTimeResult().addTimeFrameAggregatorResult("hour", currentResult);
		} else if (conf.isDayDis()) {
			currentResult.setTimeUnit("day");
			getTimeResult().addTimeFrameAggregatorResult("day", currentResult);
		} else {
			currentResult.setTimeUnit("all");
			getTimeResult().addTimeFrameAggregatorResult("all", currentResult);
		}

	}

	/**
	 * Returns null; frames are merged through the overload that takes frames and a unit.
	 */
	public AggregationResult mergeResults(AggregationResult[] results) {
		return null;
	}

	// merges the given time frame results into one result for the unit
	public TimeFrameAggregatorResult mergeResults(TimeFrameAggregatorResult[] results, String unit) {

		// Each child merges only its own data across the frames. Frames without data for its key
		// are skipped, and a child with nothing to merge gets no entry. Totals, data volume and
		// filter and knowledge counts are plain sums, so frame totals of 5, 7 and 0 give 12.
		TimeFrameAggregatorResult result = new TimeFrameAggregatorResult();

		long total = 0;
		long totalFilterEvents = 0;
		long totalKnowledgeEvents = 0;
		long dataVolume = 0;

		for (int i = 0; i < aggregators.size(); i++) {

			AbstractAggregator agg = (AbstractAggregator) aggregators.get(i);

			ArrayList list = new ArrayList();
			for (int j = 0; j < results.length; j++) {
				AggregationResultData data = results[j].getResultData(agg.getKey());
				if (data != null && data.getResultParameter(AGGREGATION_RESULT) != null)
					list.add(data.getResultParameter(AGGREGATION_RESULT));

				// totals are summed only once, with the first aggregator
				if (i == 0) {
					total += results[j].getTotal();
					dataVolume += results[j].getDataVolume();
					totalFilterEvents += results[j].getTotalFilterEvents();
					totalKnowledgeEvents += results[j].getTotalKnowledgeEvents();

				}
			}

			if (list.size() > 0) {
				AggregationResult resultTmp = agg.mergeResults((AggregationResult[]) list
						.toArray(new AggregationResult[list.size()]), unit);
				if (resultTmp != null)
					result.put(agg.getKey(), initResultWithParams(resultTmp, new AggregationResultData()));
			}
		}

		// With an empty aggregator list the loops never run, and every total stays 0.
		result.setTotal(total);
		result.setDataVolume(dataVolume);
		result.setTotalFilterEvents(totalFilterEvents);
		result.setTotalKowledgeEvents(totalKnowledgeEvents);

		return result;
	}

	public void resetResult() {
		createResult();
	}

	public TimeFramesAggregatorResults getTimeResult() {
		return timeResult;
	}

	public TimeFrameAggregatorResult getCurrentResult() {
		return currentResult;
	}

	public ArrayList getAggregators() {
		return aggregators;
	}

	public void setAggregators(ArrayList aggregators) {
		this.aggregators = aggregators;
	}

	public Aggregator getMainAggregator() {
		return mainAggregator;
	}

	public void setMainAggregator(Aggregator mainAggregator) {
		this.mainAggregator = mainAggregator;
	}

	/**
	 * mainAggregator must exist, so init(conf) or aggregate has to run first.
	 */
	public void stopAggregation() {
		super.stopAggregation();

		mainAggregator.stopAggregation();
	}

	/**
	 * The boolean returned by the four-argument form is dropped here.
	 */
	protected void invokeConsumer(long time, long readTime, boolean resetAfterDataRead) {
		invokeConsumer(time, readTime, resetAfterDataRead, null);
	}

	// resetAfterDataRead - the data is prepared and sent, then the aggregator is reset
	protected boolean invokeConsumer(long time, long readTime, boolean resetAfterDataRead,
			AggregationInfo aggregationInfo) {

		// an older time replaces maxTime only when it falls in another time interval
		if (time > maxTime)
			maxTime = time;
		else {
			if (cal == null)
				cal = Calendar.getInstance();

			// check the greater time belongs to the same time interval
			long time_step = aggDataQuery.getMaxTimeInterval();
			if (time_step != -1) {
				long startTime = DateUtil.getStartTimeByStep(time, time_step, cal);
				long maxStartTime = DateUtil.getStartTimeByStep(maxTime, time_step, cal);
				if (maxStartTime != startTime)
					maxTime = time;
			}
		}

		if (readTime > maxReadTime)
			maxReadTime = readTime;

		// Returns false without calling the consumer when the query yields no time slots, or when
		// no data reference is known.
		AggregationDataResponse response = aggDataQuery.getAggDataResponseForConsumer(maxTime,
				maxReadTime, !resetAfterDataRead);
		if (response == null || !response.hasTimeSlots())
			return false;

		if (aggregationInfo != null && aggregationInfo.getDataRef() != null) {
			response.setDataRef(aggregationInfo.getDataRef());

			// A resetting call first closes the open caches so the response reflects merged
			// frames, then reports the last record's read time; a final call reports the maxima
			// instead.
			if (resetAfterDataRead) {
				prepareDataForConsumer();
				response.setLastReadTime(lastReadTime);
			} else {
				response.setLastRecordDate(this.maxTime);
				response.setLastReadTime(maxReadTime);
			}

			aggDataConsumer.consume(response);

		} else
			return false;

		// Reset happens only after the consumer has run; updateResult then rebuilds frames from
		// the record that triggered the call.
		if (resetAfterDataRead)
			reset();

		return true;
	}

	/**
	 * Runs the same cache flush as doFinal, but does not touch the maxima or call the consumer; it
	 * acts only with totals on and a result tree present.
	 */
	public void prepareDataForConsumer() {
		boolean includeAnalytics = false;
		if (timeResult != null && conf.isTotal()) {
			AnalyticsAggregator analyticsAggregator = getAnalyticsAggregator();

			// the analytics aggregator is finished first so the totals can be updated at the end
			if (analyticsAggregator != null) {
				includeAnalytics = true;
				analyticsAggregator.doFinal();
			}

			TimeFrameAggregatorResult result = null;

			if (lastCal == null)
				lastCal = Calendar.getInstance();

			lastCal.setTimeInMillis(lastTime);
			lastCal.set(Calendar.MILLISECOND, 0);
			lastCal.set(Calendar.SECOND, 0);
			lastCal.set(Calendar.MINUTE, 0);
			long lastCalMs = lastCal.getTimeInMillis();

			// aggregate res from cache
			if (conf.isHourDis()) {
				result = aggregateCacheResults("hour", true);
				if (result != null) {
					result.setStartTime(lastCalMs);
					result.setEndTime(lastCalMs + HOUR);
				}
			}

			lastCal.set(Calendar.HOUR_OF_DAY, 0);
			lastCalMs = lastCal.getTimeInMillis();
			if (conf.isDayDis()) {

				if (result != null) {
					ArrayList list = (ArrayList) cacheResults.get("day");
					list.add(result);
				}

				result = aggregateCacheResults("day", true);
				if (result != null) {
					result.setStartTime(lastCalMs);
					result.setEndTime(lastCalMs + DAY);
				}

			}

			if (conf.isTotal()) {
				if (result != null) {
					ArrayList list = (ArrayList) cacheResults.get("all");
					list.add(result);
				}

				result = aggregateCacheResults("all", true, true);
				if (result == null)
					result = currentResult;

				if (result != null && result.getStartTime() == 0)
					result.setStartTime(timeResult.getStartTime());

				if (result != null && result.getEndTime() == 0)
					result.setEndTime(timeResult.getEndTime());
			}

			if (includeAnalytics)
				updateTotalAnalyticsEvents();
		}

	}

	/**
	 * Drops references and disposes the children and a log-based main aggregator; the object is
	 * not meant for further calls, since cacheResults and aggregators become null.
	 */
	public void dispose() {

		cacheResults = null;
		currentResult = null;
		for (int i = 0; aggregators != null && i < aggregators.size(); i++) {
			AbstractAggregator agg = (AbstractAggregator) aggregators.get(i);
			agg.dispose();
		}
		aggregators = null;
		if (this.mainAggregator instanceof AbstractLogAggregator)
			((AbstractLogAggregator) mainAggregator).dispose();
		mainAggregator = null;
		execStatus = null;
		aggDataConsumer = null;
		aggDataQuery = null;
	}

}

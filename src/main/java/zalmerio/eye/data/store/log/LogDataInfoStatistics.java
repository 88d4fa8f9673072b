/*
 * Keeps rolling per-unit totals of data sizes for days, hours, fixed-minute intervals and
 * business-hours days. Each total lives in a fixed-length slot array whose index 0 is the newest
 * unit and whose index i lies i units earlier. addData rounds an event time down to each unit's
 * start, lets the list shift its slots when a newer unit begins, and adds the size to slot 0.
 * addToStatistics copies this object's slots into another instance aligned to a given time, then
 * subtracts from it the minute-slot totals at or after that time when those slots are still held.
 * Each list starts int-backed and is swapped for a long-backed copy when an addition would pass
 * the int range, after which the failed step is repeated.
 */
package zalmerio.eye.data.store.log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

import zalmerio.config.Configuration;
import zalmerio.eye.util.BusinessHoursUtil;
import zalmerio.eye.util.DateUtil;

/**
 * addData, init, reset and addToStatistics are synchronized on this instance; the getters,
 * setters, clone and verifyDailyDataSizesToKeep are not, and addToStatistics holds only this
 * object's lock while it changes the other instance.
 */
public class LogDataInfoStatistics implements Serializable, Cloneable {
	
	private static final long serialVersionUID = 2387179456905811448L;

	/**
	 * Sizes are read once when the class loads; the defaults give 32 daily, 25 hourly and 15
	 * minute slots, and a size of 0 or less leaves that list null (see init).
	 */
	public static final int dailyDataSizesToKeep = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("collection.statistics.dailyDataSizesToKeep", 32); 
	public static final int hoursDataSizesToKeep = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("collection.statistics.hoursDataSizesToKeep", 25); 
	public static final int minutesDataSizesToKeep = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("collection.statistics.minutesDataSizesToKeep", 15); 
	/**
	 * Length in minutes of one minute slot; with the defaults, 15 slots of 5 minutes cover the
	 * last 75 minutes.
	 */
	public static final int minutesInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("collection.statistics.minutesInterval", 5); 
	
	
	protected int version = 1;
	
	/**
	 * Each list is null until init creates it and may later be replaced by a LongSizesList;
	 * businessHoursList is created lazily on the first business-hours event and is not resized by
	 * isInit.
	 */
	protected AbstractSizesList dailyList = null;
	protected AbstractSizesList hourlyList = null;
	protected AbstractSizesList minutesList = null;
	protected AbstractSizesList businessHoursList = null;
	
	
	/**
	 * 
	 * @param cal      is the Calendar object in the specific time's zone (if null will be taken from Calendar.getInstance())
	 */
	public synchronized void addData(long dataSize, long time, Calendar cal) {

		
		if (cal == null) {
			cal = Calendar.getInstance();
		}
		
		// isInit also resizes existing lists to the configured sizes, so this runs before every
		// add.
		if (!isInit()) {
			init();
		}
		
		// Business-hours state is decided once from the event time, and the whole size then goes
		// into the day slot of businessHoursList.
		boolean isBusinessHours = BusinessHoursUtil.getInstance().isBusinessHours(time, cal);
		
		if (dailyList != null) {
			long dayStartTime = DateUtil.getStartTimeByStep(time, DateUtil.DAY, cal);
			
			// addData returns false only when an int slot would pass Integer.MAX_VALUE; the list
			// is rebuilt as a LongSizesList with the same slots and start time and the add is
			// repeated, which a long list always accepts.
			if (!dailyList.addData(dataSize, dayStartTime, DateUtil.DAY) && dailyList instanceof IntSizesList) {
				dailyList = new LongSizesList(dailyList.getStartOfLastUnit(), dailyList.toLongArr());
				dailyList.addData(dataSize, dayStartTime, DateUtil.DAY);
			}
			
			if (isBusinessHours) {
				if (businessHoursList == null) {
					businessHoursList = new IntSizesList(dailyDataSizesToKeep);
				}
				
				if (!businessHoursList.addData(dataSize, dayStartTime, DateUtil.DAY) && businessHoursList instanceof IntSizesList) {
					businessHoursList = new LongSizesList(businessHoursList.getStartOfLastUnit(), businessHoursList.toLongArr());
					businessHoursList.addData(dataSize, dayStartTime, DateUtil.DAY);
				}
			}
		}
		
		if (hourlyList != null) {
			// Hours and minute intervals are cut from the raw millisecond value without using cal,
			// whereas days come from cal's zone.
			long hourStartTime = time - (time % DateUtil.HOUR);
			if (!hourlyList.addData(dataSize, hourStartTime, DateUtil.HOUR) && hourlyList instanceof IntSizesList) {
				hourlyList = new LongSizesList(hourlyList.getStartOfLastUnit(), hourlyList.toLongArr());
				hourlyList.addData(dataSize, hourStartTime, DateUtil.HOUR);
			}
		}

		if (minutesList != null) {
			long unit = (minutesInterval * DateUtil.MINUTE);
			// Example: if unit is 300000 ms and time is 1000450000, time % unit is 250000, so the
			// slot starts at 1000200000.
			long minuteStartTime = time - (time % unit);

			if (!minutesList.addData(dataSize, minuteStartTime, unit) && minutesList instanceof IntSizesList) {
				minutesList = new LongSizesList(minutesList.getStartOfLastUnit(), minutesList.toLongArr());
				minutesList.addData(dataSize, minuteStartTime, unit);
			}
		}

	}
	
	/**
	 * Resizes each existing list, keeping the newest slots, and reports whether at least one of
	 * the three main lists exists; businessHoursList is neither resized nor counted.
	 */
	protected boolean isInit() {
		if (dailyList != null) {
			dailyList.checkSize(dailyDataSizesToKeep);
		}
		if (hourlyList != null) {
			hourlyList.checkSize(hoursDataSizesToKeep);
		}
		if (minutesList != null) {
			minutesList.checkSize(minutesDataSizesToKeep);
		}
		
		return (dailyList != null) || (hourlyList != null) || (minutesList != null);
	}
	
	/**
	 * Creates only lists that are still null and have a positive configured size, so repeated
	 * calls keep existing data.
	 */
	public synchronized void init() {
		if ((dailyDataSizesToKeep > 0) && (dailyList == null)) {
			dailyList = new IntSizesList(dailyDataSizesToKeep);
		}
		if ((hoursDataSizesToKeep > 0) && (hourlyList == null)) {
			hourlyList = new IntSizesList(hoursDataSizesToKeep);
		}
		if ((minutesDataSizesToKeep > 0) && (minutesList == null)) {
			minutesList = new IntSizesList(minutesDataSizesToKeep);
		}
		
		
	}
	

	/**
	 * Marks every slot of each existing list empty (-1) but keeps its startOfLastUnit and its int
	 * or long type.
	 */
	public synchronized void reset() {
		if (dailyList != null) {
			dailyList.reset();
		}
		if (hourlyList != null) {
			hourlyList.reset();
		}
		if (minutesList != null) {
			minutesList.reset();
		}
		if (businessHoursList != null) {
			businessHoursList.reset();
		}
	}


	/**
	 * 
	 * @param time        time of last stats
	 * @param cal         is the Calendar object in the specific time's zone
	 * @return            the summed size of the minute slots from time up to the last unit, or 0
	 */
	public synchronized long addToStatistics(LogDataInfoStatistics infoStat, long time, Calendar cal) {
		if (infoStat == null) {
			return 0;
		}
		
		long result = 0;
		
		// init on infoStat creates its lists so they can be dereferenced below; it creates them
		// only for positive configured sizes.
		if (!infoStat.isInit()) {
			infoStat.init();
		}
		// With no list of its own there is nothing to copy or subtract, so the result is 0.
		if (!isInit()) {
			return 0;
		}
		// -1 means not computed; the subtraction steps below use dayStartTime and hourStartTime
		// only when positive.
		long dayStartTime = -1l;
		if (dailyList != null) {
			dayStartTime = DateUtil.getStartTimeByStep(time, DateUtil.DAY, cal);

			// An empty target takes the day start as its newest unit, matching the time
			// updateOtherSlotsData maps to index 0.
			if (infoStat.dailyList.startOfLastUnit == -1) {
				infoStat.dailyList.startOfLastUnit = dayStartTime;
			}
			// Copying fails only on int overflow, after updateOtherSlotsData has taken back what
			// it added; the target is rebuilt as a LongSizesList and the copy runs again.
			if (!dailyList.updateOtherSlotsData(infoStat.dailyList, dayStartTime, DateUtil.DAY)) {
				infoStat.dailyList = new LongSizesList(infoStat.dailyList.getStartOfLastUnit(), infoStat.dailyList.toLongArr());
				dailyList.updateOtherSlotsData(infoStat.dailyList, dayStartTime, DateUtil.DAY);
			}
			
			if (businessHoursList != null) {
				// The target's business list is created lazily too, sized like the daily list.
				if (infoStat.businessHoursList == null) {
					infoStat.businessHoursList = new IntSizesList(dailyDataSizesToKeep);
				}
				
				if (!businessHoursList.updateOtherSlotsData(infoStat.businessHoursList, dayStartTime, DateUtil.DAY)) {
					infoStat.businessHoursList = new LongSizesList(infoStat.businessHoursList.getStartOfLastUnit(), infoStat.businessHoursList.toLongArr());
					businessHoursList.updateOtherSlotsData(infoStat.businessHoursList, dayStartTime, DateUtil.DAY);
				}
			}
		}
		long hourStartTime = -1l;
		if (hourlyList != null) {
			hourStartTime = time - (time % DateUtil.HOUR);
			if (infoStat.hourlyList.startOfLastUnit == -1) {
				infoStat.hourlyList.startOfLastUnit = hourStartTime;
			}
			if (!hourlyList.updateOtherSlotsData(infoStat.hourlyList, hourStartTime, DateUtil.HOUR)) {
				infoStat.hourlyList = new LongSizesList(infoStat.hourlyList.getStartOfLastUnit(), infoStat.hourlyList.toLongArr());
				hourlyList.updateOtherSlotsData(infoStat.hourlyList, hourStartTime, DateUtil.HOUR);
			}
		}
		
		if (minutesList != null) {
			long unit = (minutesInterval * DateUtil.MINUTE);
			long minuteStartTime = time - (time % unit);
			if (infoStat.minutesList.startOfLastUnit == -1) {
				infoStat.minutesList.startOfLastUnit = minuteStartTime;
			}
			if (!minutesList.updateOtherSlotsData(infoStat.minutesList, minuteStartTime, unit)) {
				infoStat.minutesList = new LongSizesList(infoStat.minutesList.getStartOfLastUnit(), infoStat.minutesList.toLongArr());
				minutesList.updateOtherSlotsData(infoStat.minutesList, minuteStartTime, unit);
			}
			
			// Runs only when time lies within the minute list's span. Example: newest slot 10:30,
			// minuteStartTime 10:15, 5-minute unit gives diff 3, then 4 after the increment, so
			// slots 0 to 3 (10:30, 10:25, 10:20, 10:15) are summed.
			if (minuteStartTime <= minutesList.getStartOfLastUnit()) {
				long diff = (minutesList.getStartOfLastUnit() - minuteStartTime) / unit;
				if (diff < minutesList.getSize()) {
					BusinessHoursUtil busUtil = BusinessHoursUtil.getInstance();
					
					diff++;
					long val = 0;
					long businessVal = 0;
					long hourlyVal = 0;
					int hourIndex = 0;
					// hourlyStartOfLastUnit steps back one hour each time the minute slots leave
					// the current hour; minutesTime is the end of the slot being read; maxTime is
					// the end of the hour holding time, or 0 without an hourly list.
					long hourlyStartOfLastUnit = hourStartTime;
					long minutesTime = minutesList.getStartOfLastUnit() + unit;
					long maxTime = (hourStartTime > 0l) ? (hourStartTime + DateUtil.HOUR) : 0;

					for (int i = 0; i < diff; i++) {
						long l = minutesList.getSlotAt(i);
						val += l;
						// A slot counts as business hours by its start time.
						if (busUtil.isBusinessHours(minutesTime - unit, cal)) {
							businessVal += l;
						}

						// Hour bookkeeping and the step back of minutesTime run only when an
						// hourly list exists.
						if (hourlyStartOfLastUnit > 0) {
							// A slot ending after the current hour's start belongs to that hour
							// and is summed if it ends no later than maxTime; otherwise the hour's
							// running sum is subtracted from infoStat's hourly slot at hourIndex
							// and the next older hour becomes current.
							if (minutesTime > hourlyStartOfLastUnit) {
								if (minutesTime <= maxTime) {
									hourlyVal += l;
								}
							} else {
								infoStat.hourlyList.addSlotAt(hourIndex, -hourlyVal);
								hourlyVal = 0;
								hourIndex++;
								hourlyStartOfLastUnit -= DateUtil.HOUR;
							}

							minutesTime -= unit;
						}
					}
					
					// The returned value sums every visited minute slot, business or not.
					result = val;
					
					// infoStat's daily and business totals lose the visited minutes from slot 0,
					// its day slot for time; both day and hour starts must have been computed.
					if ((dayStartTime > 0l) && (hourStartTime > 0l)) {
						infoStat.dailyList.addSlotAt(0, -val);
						if (businessVal > 0 && infoStat.businessHoursList != null) {
							infoStat.businessHoursList.addSlotAt(0, -businessVal);
						}
					}
					// The sum for the last hour reached in the loop has not yet been subtracted,
					// so it is applied here.
					if ((hourStartTime > 0l) && (hourlyVal > 0)) {
						infoStat.hourlyList.addSlotAt(hourIndex, -hourlyVal);
					}
				}
			}
			
		}
		
		return result;
	}
	
	/**
	 * Base of the rolling slot lists: keeps the start time of the newest unit and leaves slot
	 * storage to subclasses.
	 */
	public static abstract class AbstractSizesList implements Serializable, Cloneable {
		
		private static final long serialVersionUID = 4764752096218167971L;
		
		/**
		 * -1 means no unit recorded yet; addData sets it on first use.
		 */
		protected long startOfLastUnit = -1l;
		
		/**
		 * Returns how many units time1 lies after time2, rounded to the nearest integer rather
		 * than truncated, so a gap of 0.96 units counts as 1; negative when time1 is earlier.
		 */
		protected int calculateSlotsDiff(long time1, long time2, long unit) {
			
			long diff = time1 - time2;
			double d = unit * 1.0;
			   
			d = diff / d;
			
			return (int)Math.round(d);
		}
		
		/**
		 * Returns false only when the subclass cannot hold the new slot total, leaving the caller
		 * to switch to a long list.
		 */
		protected boolean addData(long dataSize, long startUnitTime, long unit) {
			if ((startOfLastUnit == -1) || (startOfLastUnit != startUnitTime)) {
				// Data for a unit older than the newest one is dropped and reported as success.
				if (startUnitTime < startOfLastUnit) {
					return true;
				}
				
				if (startOfLastUnit == -1) {
					startOfLastUnit = startUnitTime;
				} else {
					
					// Example: hourly unit, newest slot 10:00, data for 12:00: slotsToMove is 2,
					// slots [a, b, c, d] become [0, 0, a, b], and the size is then added to slot
					// 0. The cap clears every slot when the gap exceeds the list.
					int slotsToMove = calculateSlotsDiff(startUnitTime, startOfLastUnit, unit);

					if (slotsToMove > getSize()) {
						slotsToMove = getSize();
					}
					updateSlots(slotsToMove);
					startOfLastUnit = startUnitTime;
				}
			}
	
			return addCurrentData(dataSize);
		}

		
		/**
		 * 
		 * @param startUnitTimeFrom is the lowest time to update
		 * @param startUnitTimeTo   is the highest time to update    
		 * @param otherUnit         the length of otherUnitTime
		 */
		protected boolean updateOtherCurrentData(AbstractSizesList other, long startUnitTimeFrom, long startUnitTimeTo, long unit, long otherUnitTime, long otherUnit) {
			// Acts only when the newest slot is not before startUnitTimeFrom and the list reaches
			// back before startUnitTimeTo; otherwise nothing is added and true is returned.
			if ((startOfLastUnit >= startUnitTimeFrom) && ((startOfLastUnit - (unit * getSize())) < startUnitTimeTo)) {

				long lastUnit = (startUnitTimeTo < startOfLastUnit) ? startUnitTimeTo : startOfLastUnit;
				
				// Example: 5-minute unit, newest slot 10:30, from 10:00, to 10:20: lastUnit is
				// 10:20 and slotsToStop 4; since the newest slot is after to, slotsToSkip becomes
				// 2 + 1 = 3, so slots 3 to 6 (10:15 down to 10:00) are summed and to itself is
				// left out.
				int slotsToStop = calculateSlotsDiff(lastUnit, startUnitTimeFrom, unit);
				int slotsToSkip = (lastUnit == startOfLastUnit) ? 1 : 0; //skips the current slot when lastUnit == startOfLastUnit
				
				// When to lies after the newest slot, the newest slot is included and nothing is
				// skipped.
				if (startUnitTimeTo > lastUnit) {
					slotsToStop++;
					slotsToSkip = 0;
				}
				
				if (slotsToStop > getSize()) {
					slotsToStop = getSize();
				}
				
				if (startOfLastUnit > startUnitTimeTo) {
					slotsToSkip = calculateSlotsDiff(startOfLastUnit, startUnitTimeTo, unit) + 1;
				}
				
				long dataSize = 0;
				for (int i = 0; i < slotsToStop; i++) {
					dataSize += getSlotAt(i + slotsToSkip);
				}
				
				// A zero sum leaves other untouched; a positive sum goes into other's unit at
				// otherUnitTime, failing only on overflow there.
				if (dataSize > 0) {
					return other.addData(dataSize, otherUnitTime, otherUnit);
				} else {
					return true;
				}
				
			} else {
				return true;
			}
			
		}

		/**
		 * 
		 * @param startUnitTimeTo   is the highest time to update    
		 */
		protected boolean updateOtherSlotsData(AbstractSizesList other, long startUnitTimeTo, long unit) {
			
			// slotsToSkip counts units from this list's newest slot to startUnitTimeTo; other's
			// index i is filled from this list's index i - slotsToSkip, so other's slot 0 stands
			// for startUnitTimeTo. A gap longer than the list means no overlap.
			int slotsToSkip = calculateSlotsDiff(startUnitTimeTo, startOfLastUnit, unit);
			
			if (slotsToSkip > getSize()) {
				
				return true;
				
			} else {
				// For units shorter than an hour, other's slot 0 is not filled from this list
				// unless to is ahead of the newest slot.
				int startWith = (unit < DateUtil.HOUR) ? 1 : 0;
				int otherSize = other.getSize();
				
				int startPos = 
					(slotsToSkip == 0) ? (startWith) : 
						((slotsToSkip > 0) ? slotsToSkip : startWith);
							
				// When to is earlier (negative skip), endPos shortens the range so reads stop at
				// index otherSize - 1.
				int endPos = (slotsToSkip >= 0) ? otherSize : (otherSize + slotsToSkip);
						
				// Adding 0 turns an empty slot into 0 and leaves a filled one unchanged, so
				// positions before startPos count as recorded but gain nothing.
				for (int i = 0; i < startPos; i++) {
					other.addSlotAt(i, 0);
				}
				for (int i = startPos; i < endPos; i++) {
					long val = getRealSlotAt(i - slotsToSkip);
					// Empty source slots (-1) are skipped so they do not change other.
					if (val >= 0) {
						if (!other.addSlotAt(i, val)) {
							// On overflow the values already added from startPos up to i are
							// subtracted again before returning false, so the caller can rebuild
							// other as a long list and repeat the copy without counting them
							// twice.
							for (int j = startPos; j < i; j++) {
								val = getRealSlotAt(j - slotsToSkip);
								if (val >= 0) {
									other.addSlotAt(j, -val);
								}
							}
							
							return false;
						}
					}
				}
				
				return true;
			}
			
		}
		
		public long getStartOfLastUnit() {
			return startOfLastUnit;
		}

		public void setStartOfLastUnit(long startOfLastUnit) {
			this.startOfLastUnit = startOfLastUnit;
		}

		protected boolean addCurrentData(long dataSize) {
			return addSlotAt(0, dataSize);
		}
		
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
		
		public abstract long[] toLongArr();
		protected abstract int getSize();
		protected abstract long getSlotAt(int index);
		protected abstract long getRealSlotAt(int index);
		protected abstract boolean addSlotAt(int index, long dataSize);
		protected abstract void updateSlots(int slotsToMove);
		protected abstract boolean checkSize(int size);
		public abstract void reset();
		
	}
	
	/**
	 * Slot list backed by an int array, half the size of a long array, kept until a total passes
	 * Integer.MAX_VALUE.
	 */
	public static class IntSizesList extends AbstractSizesList {
		
		private static final long serialVersionUID = -8075782425736270430L;
		protected int counts[] = null;
		
		public IntSizesList(int size) {
			counts = new int[size];
			for (int i = 0; i < counts.length; i++) {
				counts[i] = -1;
			}
		}
		
		protected int getSize() {
			return counts.length;
		}
		
		/**
		 * Empty slots read as 0 here for summing; getRealSlotAt keeps -1 so callers can tell empty
		 * from zero.
		 */
		protected long getSlotAt(int index) {
			return ((counts[index] == -1) ? 0 : (counts[index] & 0xFFFFFFFFL));
		}
		
		/**
		 * An index past the end is reported as an empty slot after printing the stack trace.
		 */
		protected long getRealSlotAt(int index) {
			try {
			return ((counts[index] == -1) ? -1 : (counts[index] & 0xFFFFFFFFL));
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
				return -1;
			}
		}
		
		protected boolean addSlotAt(int index, long dataSize) {
			// An empty slot takes dataSize as is instead of adding to -1; totals may go negative
			// when callers subtract, as only the upper bound is checked.
			long newSize = (counts[index] == -1) ? dataSize : counts[index] + dataSize;
			
			// Refusing here, without changing the slot, is the signal that makes callers switch to
			// LongSizesList.
			if (newSize > Integer.MAX_VALUE) {
				return false;
			}
			
			counts[index] = (int)newSize;
			
			return true;
		}
		
		public void reset() {

			if (counts != null) {
				for (int i = 0; i < counts.length; i++) {
					counts[i] = -1;
				}
			}

		}
		
		/**
		 * Copies each slot widened to long, keeping -1 for empty slots.
		 */
		public long[] toLongArr() {
			long[] result = new long[counts.length];
			for (int i = 0; i < result.length; i++) {
				result[i] = counts[i];
			}
			
			return result;
		}
		
		/**
		 * Moves slots to higher indexes from the end backwards so no value is overwritten before
		 * it is copied; vacated newest slots become 0, not -1, so units that passed without data
		 * read as recorded zeros.
		 */
		protected void updateSlots(int slotsToMove) {
			
			if (slotsToMove > 0) {
				
				for (int i = counts.length; --i >= 0; ) {
					int index = i - slotsToMove;
					if (index >= 0) {
						counts[i] = counts[index];
					} else {
						counts[i] = 0; 
					}
				}				
			
			}
			
		}
		
		/**
		 * Grows by appending empty slots or shrinks by dropping the highest (oldest) indexes;
		 * newest slots keep their positions.
		 */
		protected boolean checkSize(int size) {
			if (size != counts.length) {
				int[] tmp = new int[size];
				
				if (size > counts.length) {
					System.arraycopy(counts, 0, tmp, 0, counts.length);
					
					for (int i = counts.length; i < tmp.length; i++) {
						tmp[i] = -1;
					}
					
				} else {
					System.arraycopy(counts, 0, tmp, 0, tmp.length);
				}
				
				counts = tmp;
			}
			
			return true;
		}
		
		/**
		 * Gives the clone its own slot array so changes to one do not reach the other.
		 */
		public Object clone() throws CloneNotSupportedException {
			IntSizesList result = (IntSizesList) super.clone();
			int[] tmp = new int[counts.length];
			System.arraycopy(counts, 0, tmp, 0, counts.length);
			
			result.counts = tmp;
			
			return result;
		}
	}
	
	public static class LongSizesList extends AbstractSizesList {
		
		private static final long serialVersionUID = -3021080926473259537L;
		
		protected long counts[] = null;
		
		public LongSizesList(int size) {
			counts = new long[size];
			for (int i = 0; i < counts.length; i++) {
				counts[i] = -1;
			}
		}
		
		/**
		 * Uses the given array directly as its slots rather than copying it.
		 */
		public LongSizesList(long startOfLastUnit, long[] data) {
			counts = data;
			this.startOfLastUnit = startOfLastUnit;
		}
		
		protected int getSize() {
			return counts.length;
		}
		
		protected long getSlotAt(int index) {
			return ((counts[index] == -1) ? 0 : counts[index]);
		}
		
		protected long getRealSlotAt(int index) {
			return counts[index];
		}
		
		/**
		 * An empty slot receiving -1 becomes 0; both branches return true, so a long list is never
		 * replaced.
		 */
		protected boolean addSlotAt(int index, long dataSize) {
			long newSize = (counts[index] == -1) ? (dataSize == -1 ? 0 : dataSize) : counts[index] + dataSize;
			
			if (newSize > Long.MAX_VALUE) {
				return true;
			}
			
			counts[index] = newSize;
			
			return true;
		}

	
		public void reset() {

			if (counts != null) {
				for (int i = 0; i < counts.length; i++) {
					counts[i] = -1;
				}
			}

		}
		
		/**
		 * Returns the backing array itself, so a list built from it shares storage with this one.
		 */
		public long[] toLongArr() {
			return counts;
		}
		
		protected void updateSlots(int slotsToMove) {
			if (slotsToMove > 0) {
				
				for (int i = counts.length; --i >= 0; ) {
					int index = i - slotsToMove;
					if (index >= 0) {
						counts[i] = counts[index];
					} else {
						counts[i] = 0; 
					}
				}				
				
			}
			
		}
		
		protected boolean checkSize(int size) {
			if (size != counts.length) {
				long[] tmp = new long[size];
				if (size > counts.length) {
					System.arraycopy(counts, 0, tmp, 0, counts.length);
					
					for (int i = counts.length; i < tmp.length; i++) {
						tmp[i] = -1;
					}
				} else {
					System.arraycopy(counts, 0, tmp, 0, tmp.length);
				}
				
				counts = tmp;
			}
			
			return true;
		}
		
		public Object clone() throws CloneNotSupportedException {
			LongSizesList result = (LongSizesList) super.clone();
			long[] tmp = new long[counts.length];
			System.arraycopy(counts, 0, tmp, 0, counts.length);
			
			result.counts = tmp;
			
			return result;
		}
	}

	public AbstractSizesList getDailyList() {
		return dailyList;
	}

	public void setDailyList(AbstractSizesList dailyList) {
		this.dailyList = dailyList;
	}

	public AbstractSizesList getHourlyList() {
		return hourlyList;
	}

	public void setHourlyList(AbstractSizesList hourlyList) {
		this.hourlyList = hourlyList;
	}

	public AbstractSizesList getMinutesList() {
		return minutesList;
	}

	public void setMinutesList(AbstractSizesList minutesList) {
		this.minutesList = minutesList;
	}

	/**
	 * Each non-null list is cloned through its own clone, so the copy shares no slot arrays with
	 * this object.
	 */
	public Object clone() throws CloneNotSupportedException {
		LogDataInfoStatistics result = (LogDataInfoStatistics) super.clone();
		
		if (dailyList != null) {
			result.dailyList = (AbstractSizesList) dailyList.clone();
		}
		if (hourlyList != null) {
			result.hourlyList = (AbstractSizesList) hourlyList.clone();
		}
		if (minutesList != null) {
			result.minutesList = (AbstractSizesList) minutesList.clone();
		}
		if (businessHoursList != null) {
			result.businessHoursList = (AbstractSizesList) businessHoursList.clone();
		}
		
		return result;
	}

	/**
	 * Prints the daily, hourly and minute slot arrays to standard output, newest slot first, with
	 * -1 for empty slots; businessHoursList is not printed.
	 */
	public void printLogDataInfoStatistics(String msg) throws Exception {
		System.out.println("--------------- BEGIN " + msg +" ---------------");

		AbstractSizesList dailyList = getDailyList();
		if (dailyList != null) {
			printAbstractSizesList(msg + "daily", dailyList);
		} else {
			System.out.println(msg + " - dailyList is empty");
		}
		
		AbstractSizesList hourlyList = getHourlyList();
		if (hourlyList != null) {
			printAbstractSizesList(msg + "hourly", hourlyList);
		} else {
			System.out.println(msg + " - hourlyList is empty");
		}

		AbstractSizesList minutesList = getMinutesList();
		if (minutesList != null) {
			printAbstractSizesList(msg + "minutes", minutesList);
		} else {
			System.out.println(msg + " - minutesList is empty");
		}

		System.out.println("--------------- END " + msg +" ---------------");
		System.out.println();
	}

	protected void printAbstractSizesList(String msg, AbstractSizesList sizesList) throws Exception {
		long[] arr = sizesList.toLongArr();
		
		ArrayList<Long> list = new ArrayList<Long>();
        for (int i = 0; i < arr.length; i++) {
			long l = arr[i];
			list.add(Long.valueOf(l));
		}
		
		System.out.println(msg + " list " + list);
	}

	public AbstractSizesList getBusinessHoursList() {
		return businessHoursList;
	}

	public void setBusinessHoursList(AbstractSizesList businessHoursList) {
		this.businessHoursList = businessHoursList;
	}
	
	/**
	 * Replaces a daily or business list shorter than dailyDataSizesToKeep with a new int list of
	 * that size holding the old slots at the same indexes. Only slot values move: empty slots
	 * arrive as 0, as getSlotAt reports them, and the replacement keeps startOfLastUnit at -1.
	 */
	public void verifyDailyDataSizesToKeep() {
		if ((businessHoursList != null) && (businessHoursList.getSize() < dailyDataSizesToKeep)) {
			AbstractSizesList tmp = new IntSizesList(dailyDataSizesToKeep);
			for (int i = 0; i < businessHoursList.getSize(); i++) {
				tmp.addSlotAt(i, businessHoursList.getSlotAt(i));
			}
			businessHoursList = tmp;
		}
		
		if ((dailyList != null) && (dailyList.getSize() < dailyDataSizesToKeep)) {
			AbstractSizesList tmp = new IntSizesList(dailyDataSizesToKeep);
			for (int i = 0; i < dailyList.getSize(); i++) {
				tmp.addSlotAt(i, dailyList.getSlotAt(i));
			}
			dailyList = tmp;
		}

	}

}

/*
 * Checks whether the log data volume collected over a rule's time interval meets the rule's
 * expected volume. The interval's length decides whether the request's minute, hourly or daily
 * statistics are used. For a business-hours type, BusinessHoursUtil slots can narrow those values
 * to business or non-business units. The positive values of units 1 to slotsCount are summed and
 * compared with the configured volume according to the rule's relation. A failed comparison yields
 * rule data with severity 4 and a message built from a template in the collection configuration.
 * The result stays ignored unless a value array survives the filtering.
 */
package zalmerio.eye.system.health.collection.rules.validate;

import zalmerio.eye.data.store.log.LogDataInfoStatistics;
import zalmerio.eye.system.health.collection.rules.config.SystemHealthCollectionDataVolumeRangeRuleConfiguration;
import zalmerio.eye.system.health.collection.rules.config.SystemHealthCollectionDataVolumeRuleConfiguration;
import zalmerio.eye.system.health.repository.collection.SystemHealthRepositoryCollectionRuleData;
import zalmerio.eye.util.BusinessHoursUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class SystemHealthCollectionDataVolumeRuleValidator extends SystemHealthCollectionRuleValidator
{

	@Override
	public SystemHealthCollectionRuleValidationResult validate(SystemHealthCollectionRuleValidationRequest request)
	{
		// The defaults are valid, ignored and without rule data; they are returned unchanged
		// whenever a precondition below fails.
		SystemHealthCollectionRuleValidationResult result = new SystemHealthCollectionRuleValidationResult();
		
		boolean resultValid = true;
		
		boolean ignore = true;
		SystemHealthRepositoryCollectionRuleData ruleData = null;
		int severity = -1;
		
		// The cast throws ClassCastException if the request carries another kind of rule
		// configuration.
		SystemHealthCollectionDataVolumeRuleConfiguration config = (SystemHealthCollectionDataVolumeRuleConfiguration) request.getCollectionRuleConfiguration();
		
		int businessHoursType = config.getBusinessHoursType();
		
		if(
				(config.getVolume() != null) &&
				(request.getStat() != null) && 
				(request.collectionConfiguration != null) 
				)
		{
			long time = config.getTimeInterval();
			// A non-positive interval skips the whole check, so the result stays valid and
			// ignored.
			if(time > 0)
			{
				LogDataInfoStatistics stat = request.getStat();
				
				// the statistics resolution is chosen by the rule's time interval
				long[] vals = null;
				long endTime = -1;
				long unit = -1;
				long timeVolume = 0;
				
				// Intervals up to one hour (3,600,000 ms) read minute statistics, intervals up to
				// one day read hourly statistics, and longer intervals read daily statistics.
				if(time <= 3600000L)
				{
					if(stat.getMinutesList() != null)
					{
						vals = stat.getMinutesList().toLongArr();
						// If the chosen list is null, vals stays null and endTime stays -1, and
						// the result is ignored further down.
						endTime = stat.getMinutesList().getStartOfLastUnit();
					}
					
					unit = LogDataInfoStatistics.minutesInterval * 60000L;
				}
				else if(time <= 86400000L)
				{
					if(stat.getHourlyList() != null)
					{
						vals = stat.getHourlyList().toLongArr();
						endTime = stat.getHourlyList().getStartOfLastUnit();
					}
					
					unit = 3600000L;
				}
				else
				{
					if(stat.getDailyList() != null)
					{
						vals = stat.getDailyList().toLongArr();
						endTime = stat.getDailyList().getStartOfLastUnit();
					}
					
					// For daily data, type 1 swaps the daily totals for the business-hours totals.
					// Any other nonzero type subtracts the business totals per index, so a daily
					// 500 with business 300 leaves 200 outside business hours.
					if((businessHoursType != 0) && (stat.getBusinessHoursList() != null))
					{
						long[] business = stat.getBusinessHoursList().toLongArr();
						
						if(businessHoursType == 1)
						{
							//daily - volume during business hours
							vals = business;
						}
						else
						{
							// If either array is missing or their lengths differ, the values are
							// dropped, so the result stays ignored.
							if((vals != null) && (business != null) && (vals.length == business.length))
							{
								//daily- volume during non business hours
								long[] tmpVals = new long[vals.length];
								
								for(int i=0; i < vals.length; i++)
								{
									tmpVals[i] = vals[i] - business[i];
								}
								
								vals = tmpVals;
							}
							else
							{
								vals = null;
							}
						}
					}
					
					unit = 86400000L;
				}
				
				long startTime = endTime - time;
				
				BusinessHoursUtil businessUtil = BusinessHoursUtil.getInstance();
				
				// The code reads slots as consecutive start/end pairs, the latest pair at the end;
				// unitsCount below counts them as slots.length / 2.
				long[] slots = (businessHoursType != 0) ? businessUtil.getBusinessHoursSlots(startTime, endTime) : null;
				boolean isBusiness = (slots != null) && (slots.length > 0) ? (endTime <= slots[slots.length-1]) : false;
				
				// The number of whole units in the interval, rounded: a 6-hour interval with
				// 1-hour units gives 6, so len is 7 and indexes 1 to 6 are summed.
				int slotsCount = (unit > 0) ? (int)Math.round((double)time / (double)unit) : 0;
						
				int len = slotsCount + 1;
				
				
				if((vals != null) && (businessHoursType != 0))
				{
					if(unit <= 3600000L)
					{
						boolean checkForBusiness = (config.getBusinessHoursType() == 1);
	
						if((slots != null) && (slots.length > 0))
						{
							long startSlot = slots[slots.length-2];
							long endSlot = slots[slots.length-1];
							
							// A previous start/end pair is read only when the array holds more
							// than one pair; otherwise both values are -1.
							long prevStartSlot = (slots.length > 2) ? slots[slots.length-4] : -1;
							long prevEndSlot = (slots.length > 2) ? slots[slots.length-3] : -1;
							
							
							boolean doCheck = false;
							
							// A business check runs only when the window fully covers the last
							// business slot or lies entirely inside it.
							if(checkForBusiness)
							{
								if(
										((startTime <= startSlot) && (endTime >= endSlot)) ||
										((startTime >= startSlot) && (endTime <= endSlot))
									)
								{
									doCheck = true;
								}
							}
							else
							{
								// check only when the range ends inside the last business slot and starts no later than the end of the previous one
								if((endTime <= endSlot) && (endTime >= startSlot) && (prevEndSlot > 0) && (startTime <= prevEndSlot) )
								{
									doCheck = true;
								}
							}
							
							if(doCheck)
							{
								long[] tmpVals = new long[vals.length];
								
								// Seeded with whether the window's end falls in the last slot, so
								// each unit is judged together with the newer unit processed just
								// before it.
								boolean prevInBus = ((endTime >= startSlot) && (endTime <= endSlot));
								
								int count = 0;
								
								// Walks backward from the end: index i stands for the unit at
								// endTime - i*unit, so with hourly units and an endTime of 12:00,
								// i=2 means 10:00.
								for(int i=1; (i < vals.length) && (i < len); i++)
								{
									long slotTime = endTime - ((i) * unit);
									
									// For a non-business check, the previous business slot also
									// counts as business, so units in either slot are excluded.
									boolean inBus = (((slotTime >= startSlot) && (slotTime <= endSlot)) || (!checkForBusiness && (prevStartSlot > 0) && (slotTime >= prevStartSlot) && (slotTime <= prevEndSlot) ));
									
									if(checkForBusiness)
									{
										if(inBus && prevInBus)
										{
											tmpVals[i] = vals[i];
											count++;
										}
										else
										{
											// A unit marked -1 is left out of the sum, because
											// only positive values are added.
											tmpVals[i] = -1;
										}
									}
									else
									{
										if((!inBus && !prevInBus))
										{
											tmpVals[i] = vals[i];
											count++;
										}
										else
										{
											tmpVals[i] = -1;
										}
									}
									
									prevInBus = inBus;
								}
								
								vals = tmpVals;
							}
							else
							{
								// When the window does not line up with the slots as required, the
								// check is dropped and the result stays ignored.
								vals = null;
							}
						}
						else if(checkForBusiness) 
						{
							//no business here
							vals = null;
						}
						//else => non-business hours according to a calendar - all the slots are valid
					}
					
					
					if(unit == 86400000L)
					{
						//daily
						int unitsCount = (slots == null) ? 0 : (slots.length/2);
						
						// Under a week, a business-only daily check is dropped when the window
						// holds fewer business slots than units. For example, a 3-day window with
						// one business day gives 1 < 3, so the check is dropped.
						if((slotsCount < 7) && (config.getBusinessHoursType() == 1) && (unitsCount < slotsCount))
						{
							vals = null;
						}
					}
					
				}
				
				if(vals != null)
				{
					// The check now counts, so the result is no longer ignored, even if the sum
					// comes out as zero.
					ignore = false;
					
					
					if(len > 0)
					{
						// the unit at index 0 is skipped
						for(int i=1; (i < vals.length) && (i<len); i++)
						{
							long l = vals[i];
							
							// Negative values, such as -1 markers or a negative difference, never
							// lower the total.
							if(l > 0) timeVolume += l;	
						}
					}
					
					boolean valid = true;
					
					double volume = config.getVolume().getVolume();
					
					// Relation 0 means at least the volume, 1 means not equal, 2 means at most,
					// and 3 means the inclusive range from volume to volume0. Any other relation
					// leaves the check valid.
					switch(config.getRelation())
					{
					case 0:

						valid = timeVolume >= volume;
						break;
						
					case 1:
						valid = timeVolume != volume;
						break;
						
					case 2:
						valid = timeVolume <= volume;
						break;
						
					case 3:
						// Relation 3 requires the configuration to be a range configuration, or
						// this cast throws.
						double volume0 = ((SystemHealthCollectionDataVolumeRangeRuleConfiguration)config).getVolume0().getVolume();
						valid = (timeVolume >= volume) && (timeVolume <= volume0);
						break;
					}
					
					if(!valid)
					{
						resultValid = false;
						
						// The collection configuration's "invalidDataVolume" property can override
						// the default template; each placeholder is then replaced in turn.
						String msg = request.getCollectionConfiguration().getProperty("invalidDataVolume", "Data Volume Issue ([GROUP_TYPE][BUSINESS_HOURS_TYPE]): collected [ACTUAL_SIZE] in the last [TIME_RANGE], expected [EXPECTED_VOLUME]");
						msg = ZalmerioUtil.replaceAll(msg, "[GROUP_TYPE]", (config.getGroupType() == 0) ? "Group" : "Per Log");
						
						// The business-hours label goes into the message only when business hours
						// are enabled; otherwise its placeholder is removed.
						if(BusinessHoursUtil.getInstance().isEnabled())
						{
							String businessHoursStr = ", " + BusinessHoursUtil.getBusinessHoursTypeDisplay(config.getBusinessHoursType());
							msg = ZalmerioUtil.replaceAll(msg, "[BUSINESS_HOURS_TYPE]", businessHoursStr);
						}
						else
						{
							msg = ZalmerioUtil.replaceAll(msg, "[BUSINESS_HOURS_TYPE]", "");
						}
						
						msg = ZalmerioUtil.replaceAll(msg, "[ACTUAL_SIZE]", ZalmerioUtil.formatSize(timeVolume, ZalmerioUtil.decFormat));
						msg = ZalmerioUtil.replaceAll(msg, "[TIME_RANGE]", config.getTimeIntervalStr());
						msg = ZalmerioUtil.replaceAll(msg, "[EXPECTED_VOLUME]", config.getExpectedBehaviorDescriptor());
						
						severity = 4;
						
						ruleData = new SystemHealthRepositoryCollectionRuleData(config.getType(), severity, msg);
					}
				}
			}
		}
		
		
		result.setRuleData(ruleData);
		result.setValid(resultValid);
		result.setIgnore(ignore);
		
		return result;
	}
}

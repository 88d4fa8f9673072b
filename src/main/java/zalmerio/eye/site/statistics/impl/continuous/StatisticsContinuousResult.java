/*
 * Extends a time-unit result with two spans, one where data was present and one where it was
 * missing, each held as a start, an end and an accumulated length. The values travel through the
 * XML configuration as attributes, and addSingleTimeUnitResult merges another continuous result's
 * span into this one, choosing the available or missing span by the added result's mean. A bound
 * of -1 marks a span not yet set.
 */
package zalmerio.eye.site.statistics.impl.continuous;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.statistics.admin.WeightFactorFunction;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;
import zalmerio.eye.util.XMLUtil;

public class StatisticsContinuousResult  extends StatisticsTimeUnitResult
{
	public static final String DATA_AVAIABLE_FROM_ATT = "dataAvailableFrom";
	public static final String DATA_AVAIABLE_TO_ATT = "dataAvailableTo";
	public static final String AVAILABLE_DATA_ATT = "availableData";
	
	public static final String DATA_MISSING_FROM_ATT = "dataMissingFrom";
	public static final String DATA_MISSING_TO_ATT = "dataMissingTo";
	public static final String MISSING_DATA_ATT = "missingData";
	
	
	/**
	 * Start and end of the available span, -1 until set; availableData is the summed length, which
	 * can be less than end minus start when appended ranges leave gaps.
	 */
	protected long dataAvailableFrom = -1;
	protected long dataAvailableTo = -1; 
	protected long availableData = 0;
	
	/**
	 * Same layout for the span in which data was missing.
	 */
	protected long dataMissingFrom = -1;
	protected long dataMissingTo = -1;
	protected long missingData = 0;
	
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		
		// Each attribute is read with -1 or 0 as the fallback value, matching the field
		// initializers.
		setDataAvailableFrom(XMLUtil.getAttribute(elem, DATA_AVAIABLE_FROM_ATT, -1L));
		setDataAvailableTo(XMLUtil.getAttribute(elem, DATA_AVAIABLE_TO_ATT, -1L));
		setAvailableData(XMLUtil.getAttribute(elem, AVAILABLE_DATA_ATT, 0L));
		
		setDataMissingFrom(XMLUtil.getAttribute(elem, DATA_MISSING_FROM_ATT, -1L));
		setDataMissingTo(XMLUtil.getAttribute(elem, DATA_MISSING_TO_ATT, -1L));
		
		setMissingData(XMLUtil.getAttribute(elem, MISSING_DATA_ATT, 0L));
	}
	
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		
		// Written back as decimal strings under the same attribute names setConfiguration reads,
		// so the values round trip.
		elem.setAttribute(DATA_AVAIABLE_FROM_ATT, String.valueOf(dataAvailableFrom));
		elem.setAttribute(DATA_AVAIABLE_TO_ATT, String.valueOf(dataAvailableTo));
		elem.setAttribute(AVAILABLE_DATA_ATT, String.valueOf(availableData));
		
		elem.setAttribute(DATA_MISSING_FROM_ATT, String.valueOf(dataMissingFrom));
		elem.setAttribute(DATA_MISSING_TO_ATT, String.valueOf(dataMissingTo));
		elem.setAttribute(MISSING_DATA_ATT, String.valueOf(missingData));
		
		return elem;
	}
	
	/**
	 * Calls the base merge first, then, when both the returned result and tur are continuous,
	 * grows the returned result's span: a nonzero mean on tur updates the available span, a zero
	 * mean the missing span.
	 */
	protected StatisticsTimeUnitResult addSingleTimeUnitResult(StatisticsTimeUnitResult tur, WeightFactorFunction func)
	{
		StatisticsTimeUnitResult result = super.addSingleTimeUnitResult(tur, func);
		if(result instanceof StatisticsContinuousResult && tur instanceof StatisticsContinuousResult)
		{
			StatisticsContinuousResult contResult = (StatisticsContinuousResult) result;
			StatisticsContinuousResult contTur = (StatisticsContinuousResult) tur;
			
			if(contTur.getMean() != 0)
			{
				// The added range starts at or after this range's end, so it is appended and its
				// whole length added. While the bounds are still -1 this test always holds, so the
				// first added range also sets the start.
				if(contTur.getDataAvailableFrom() >= contResult.getDataAvailableTo())
				{
					//tur can be appended
					if(contResult.getDataAvailableFrom() == -1)
						contResult.setDataAvailableFrom(contTur.getDataAvailableFrom());
					// Appending moves the end to the added range's end but adds only the added
					// range's own length, so a gap is not counted: [0,10] with 10 plus [15,20]
					// with 5 gives [0,20] with 15.
					contResult.setDataAvailableTo(contTur.getDataAvailableTo());
					contResult.setAvailableData(contResult.getAvailableData() + contTur.getAvailableData());
				}
				else if(contResult.getDataAvailableFrom() >= contTur.getDataAvailableTo())
				{
					//result can be appended
					contResult.setDataAvailableFrom(contTur.getDataAvailableFrom());
					// The added range lies wholly before this one, so only the start moves back
					// and the added length is summed in.
					contResult.setAvailableData(contResult.getAvailableData() + contTur.getAvailableData());
				}
				else
				{
					// Overlap: the start is extended first. The end is then checked as well, so an
					// added range covering both sides grows both.
					if(contTur.getDataAvailableFrom() < contResult.getDataAvailableFrom())
					{
						// Only the part outside the current span is counted: [10,20] with 10
						// merged with [5,25] adds 5 here and 5 below, giving [5,25] with 20.
						long delta = contResult.getDataAvailableFrom() - contTur.getDataAvailableFrom();
						contResult.setDataAvailableFrom(contTur.getDataAvailableFrom());
						contResult.setAvailableData(contResult.getAvailableData() + delta);
					}
					if(contTur.getDataAvailableTo() > contResult.getDataAvailableTo())
					{
						long delta = contTur.getDataAvailableTo() - contResult.getDataAvailableTo();
						contResult.setDataAvailableTo(contTur.getDataAvailableTo());
						contResult.setAvailableData(contResult.getAvailableData() + delta);
					}
				}
			}
			else
			{
				// Same three cases as for the available span, applied to the missing span and
				// missingData.
				if(contTur.getDataMissingFrom() >= contResult.getDataMissingTo())
				{
					//tur can be appended
					if(contResult.getDataMissingFrom() == -1)
						contResult.setDataMissingFrom(contTur.getDataMissingFrom());
					contResult.setDataMissingTo(contTur.getDataMissingTo());
					contResult.setMissingData(contResult.getMissingData() + contTur.getMissingData());
				}
				else if(contResult.getDataMissingFrom() >= contTur.getDataMissingTo())
				{
					//result can be appended
					contResult.setDataMissingFrom(contTur.getDataMissingFrom());
					contResult.setMissingData(contResult.getMissingData() + contTur.getMissingData());
				}
				else
				{
					if(contTur.getDataMissingFrom() < contResult.getDataMissingFrom())
					{
						long delta = contResult.getDataMissingFrom() - contTur.getDataMissingFrom();
						contResult.setDataMissingFrom(contTur.getDataMissingFrom());
						contResult.setMissingData(contResult.getMissingData() + delta);
					}
					// A range lying wholly inside the current span passes neither test and leaves
					// the span and its length unchanged.
					if(contTur.getDataMissingTo() > contResult.getDataMissingTo())
					{
						long delta = contTur.getDataMissingTo() - contResult.getDataMissingTo();
						contResult.setDataMissingTo(contTur.getDataMissingTo());
						contResult.setMissingData(contResult.getMissingData() + delta);
					}
				}
			}
		}
		
		return result;
	}

	public long getDataAvailableFrom()
	{
		return dataAvailableFrom;
	}

	public void setDataAvailableFrom(long dataAvailableFrom)
	{
		this.dataAvailableFrom = dataAvailableFrom;
	}

	public long getDataAvailableTo()
	{
		return dataAvailableTo;
	}

	public void setDataAvailableTo(long dataAvailableTo)
	{
		this.dataAvailableTo = dataAvailableTo;
	}

	public long getAvailableData()
	{
		return availableData;
	}

	public void setAvailableData(long availableData)
	{
		this.availableData = availableData;
	}
	
	public long getDataMissingFrom()
	{
		return dataMissingFrom;
	}

	public void setDataMissingFrom(long dataMissingFrom)
	{
		this.dataMissingFrom = dataMissingFrom;
	}

	public long getDataMissingTo()
	{
		return dataMissingTo;
	}

	public void setDataMissingTo(long dataMissingTo)
	{
		this.dataMissingTo = dataMissingTo;
	}

	public long getMissingData()
	{
		return missingData;
	}

	public void setMissingData(long missingData)
	{
		this.missingData = missingData;
	}
	
	
}

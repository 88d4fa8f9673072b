/*
 * Completes timestamps that carry a time of day but no real date by copying the year and day of
 * year from a reference date, then shifting one day when the result lands on the wrong side of
 * that reference. transformDataPattern fixes the Date in column dateIndex, and
 * transformUnparsedDataPattern fixes the first Date it finds in the row. Both pick the reference
 * the same way: from the file header, a reference column, the query's source date, the current
 * time or the source's last-modified time. updateDate does the arithmetic on two Calendar fields
 * kept on the instance, so calls on one instance must not overlap.
 */
package zalmerio.eye.data.util.transformers;

import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.log.LogDataSourceHeader;
import zalmerio.eye.data.util.DataPatternTransformerQuery;
import zalmerio.eye.util.XMLUtil;

public class NoDateDataTransformer extends DatePatternTransformer {
  public final static String DATE_INDEX_ATT = "dateIndex";
  public final static String USE_HEADER_ATT = "useHeader";
  public final static String REF_DATE_INDEX_ATT = "refDateIndex";

  protected int dateIndex = -1;
  protected boolean useHeader = false;

  protected int refDateIndex = -1;

  /**
   * Reused across calls, so dateCal keeps the last reference when updateDate is called without
   * one.
   */
  protected Calendar dateCal = Calendar.getInstance();
  protected Calendar timeCal = Calendar.getInstance();

  public void setConfiguration(Element elem) {
    super.setConfiguration(elem);
    // Missing attributes fall back to -1 and false, and getConfiguration writes the same four
    // attributes back.
    setDateIndex(XMLUtil.getAttribute(elem, DATE_INDEX_ATT, -1));
    setUseHeader(XMLUtil.getAttribute(elem, USE_HEADER_ATT, false));
    setDateSource(XMLUtil.getAttribute(elem, "dateSource", DEFAULT_DATE_SOURCE));
    setRefDateIndex(XMLUtil.getAttribute(elem, REF_DATE_INDEX_ATT, -1));
  }

  public Element getConfiguration(Document doc) {
    Element elem = super.getConfiguration(doc);
    elem.setAttribute(DATE_INDEX_ATT, String.valueOf(getDateIndex()));
    elem.setAttribute(USE_HEADER_ATT, String.valueOf(isUseHeader()));
    elem.setAttribute("dateSource", String.valueOf(getDateSource()));
    elem.setAttribute(REF_DATE_INDEX_ATT, String.valueOf(getRefDateIndex()));
    return elem;
  }

  public Object[] transformDataPattern(Object[] data, LogDataSourceHeader header,
                                       DataPatternTransformerQuery query) {
    Date refDate = null;
    long refDateLong = -1;
    boolean forward = true;

    // In header mode, a refDateIndex of -1 selects the header's own source date, and any other
    // value selects the Date in that slot of the header data; in both cases the header also
    // decides the direction.
    if (header != null && (useHeader || this.isUseDateFromFileHeader())) {
      if (refDateIndex == -1) {
        refDate = header.getDataSourceDate();
        forward = header.isDateForward();
      }
      else {
        Object[] headerData = header.getHeaderData();
        if (headerData != null) {
          refDate = (Date) headerData[refDateIndex];
          forward = header.isDateForward();
        }
      }
    }
    else {
      // Without the header, a Date in the row's reference column wins, and the query's timestamps
      // or the clock are consulted only when that value is null, in the order below.
      if (refDateIndex >= 0) {
        refDate = (Date) data[refDateIndex];
      }
      if (refDate == null) {
        if ( (this.isUseDateFromFileName() || this.isUseDateFromFileHeader()) &&
            query.getSourceDate() > 0) {
          refDateLong = query.getSourceDate();
        }
        else if (this.isUseDateFromCurrentTime()) {
          refDateLong = System.currentTimeMillis();
          // When the clock or the last-modified time is the reference, a time later than the
          // reference is moved back a day.
          forward = false;
        }
        else if ( (this.isUseDateFromFileLastModified() ||
            this.isLastModifiedFallback()) &&
            query.getSourceLastModified() > 0) {
          refDateLong = query.getSourceLastModified();
          forward = false;
        }
      }
    }

    // As a last resort the current time is used, again backward, so refDateLong is positive
    // whenever no refDate was found.
    if (refDate == null && refDateLong <= 0) {
      refDateLong = System.currentTimeMillis();
      forward = false;
    }

    if (data[dateIndex] instanceof Date) {
      data[dateIndex] = updateDate( (Date) data[dateIndex], refDate, refDateLong,
                                   forward);
    }
    else {
      // A value that is not a Date is cleared rather than left as parsed.
      data[dateIndex] = null;
    }
    return data;
  }

  public Object[] transformDataPattern(Object[] data) {
    return transformDataPattern(data, null);
  }

  public Object[] transformUnparsedDataPattern(Object[] data, LogDataSourceHeader header,
      DataPatternTransformerQuery query) {
    Date refDate = null;
    long refDateLong = -1;
    boolean forward = true;

    if (data != null) {
    // Only the first Date in the row is adjusted, because the break ends the scan after it.
    for (int i  = 0; i < data.length; i++) {
    if (data[i] instanceof Date) {
    if (header != null && (useHeader || this.isUseDateFromFileHeader())) {
      if (refDateIndex == -1) {
        refDate = header.getDataSourceDate();
        forward = header.isDateForward();
      }
      else {
        Object[] headerData = header.getHeaderData();
        if (headerData != null) {
          refDate = (Date) headerData[refDateIndex];
          forward = header.isDateForward();
        }
      }
    }
    else {
      if (refDateIndex >= 0) {
        refDate = (Date) data[refDateIndex];
      }
      if (refDate == null) {
        if ( (this.isUseDateFromFileName() || this.isUseDateFromFileHeader()) &&
            query.getSourceDate() > 0) {
          refDateLong = query.getSourceDate();
        }
        else if (this.isUseDateFromCurrentTime()) {
          refDateLong = System.currentTimeMillis();
          forward = false;
        }
        else if ( (this.isUseDateFromFileLastModified() ||
            this.isLastModifiedFallback()) &&
            query.getSourceLastModified() > 0) {
          refDateLong = query.getSourceLastModified();
          forward = false;
        }
      }
    }

    if (refDate == null && refDateLong <= 0) {
      refDateLong = System.currentTimeMillis();
      forward = false;
    }

    if (data[i] instanceof Date) {
      data[i] = updateDate( (Date) data[i], refDate, refDateLong,
                                   forward);
    }
    break;
    } // if data - date 
    } // for 
    }
    return data;
  }
  
  public Date updateDate(Date timeDate, Date refDate, long refDateLong, boolean forward) {
    timeCal.setTime(timeDate);
    // A numeric reference takes precedence over refDate when both are given.
    if (refDateLong > 0) {
      dateCal.setTimeInMillis(refDateLong);
    }
    else if (refDate != null){
      dateCal.setTime(refDate);
    }

    timeCal.set(Calendar.YEAR, dateCal.get(Calendar.YEAR));
    timeCal.set(Calendar.DAY_OF_YEAR, dateCal.get(Calendar.DAY_OF_YEAR));

    // With no reference at all, dateCal still holds its previous value, and the result is moved
    // backward.
    if (refDate == null && refDateLong <= 0) {
      if (timeCal.getTimeInMillis() > dateCal.getTimeInMillis()) {
        int dayOfYear = timeCal.get(Calendar.DAY_OF_YEAR) - 1;
        timeCal.roll(Calendar.DAY_OF_YEAR, -1);
        if (dayOfYear <= 0) {
          timeCal.roll(Calendar.YEAR, -1);
        }
      }
    }
    else if (forward) {
      if (timeCal.getTimeInMillis() < dateCal.getTimeInMillis()) {
        timeCal.roll(Calendar.DAY_OF_YEAR, 1);
        // Rolling past the last day wraps to day 1, which marks a change of year, so the year is
        // rolled forward to match.
        if (timeCal.get(Calendar.DAY_OF_YEAR) == 1) {
          timeCal.roll(Calendar.YEAR, 1);
        }
      }
    }
    else {
      // Example: with a reference on day 2 at 00:10, a time of 23:50 becomes day 2 at 23:50, which
      // is later than the reference, so it is rolled to day 1. Starting from day 1, dayOfYear is
      // 0, so the year is rolled back as well, because roll never carries into other fields.
      if (timeCal.getTimeInMillis() > dateCal.getTimeInMillis()) {
        int dayOfYear = timeCal.get(Calendar.DAY_OF_YEAR) - 1;
        timeCal.roll(Calendar.DAY_OF_YEAR, -1);
        if (dayOfYear <= 0) {
          timeCal.roll(Calendar.YEAR, -1);
        }
      }
    }

    return timeCal.getTime();

  }

  public int getDateIndex() {
    return dateIndex;
  }

  public void setDateIndex(int dateIndex) {
    this.dateIndex = dateIndex;
  }

  public int getRefDateIndex() {
    return refDateIndex;
  }

  public void setRefDateIndex(int refDateIndex) {
    this.refDateIndex = refDateIndex;
  }

  public boolean isUseHeader() {
    return useHeader;
  }

  public void setUseHeader(boolean useHeader) {
    this.useHeader = useHeader;
  }

}

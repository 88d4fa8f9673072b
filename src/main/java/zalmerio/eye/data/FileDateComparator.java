/*
 * Orders File objects for sorting. When name-attribute sorting is switched on, files are compared
 * first by NameExpression attributes parsed from their names and from an optional suffix after a
 * question mark. Any tie falls through to last-modified time, then to created time for wrapper
 * files, then to file name. Expressions come either from the single nexp field or from nexpList,
 * which addNexp fills, and secondary expressions are paired the same way. The setters must be
 * called before sorting, since compare reads all this state on every call.
 */
package zalmerio.eye.data;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.data.util.ZalmeRioFileWrapper;

/**
 * used to compare file objects. When enabled, the name attributes are compared first;
 * otherwise (or in case of equality) I check by the last modified time and in case of
 * equality, I use the file name ...
 * 
 */

public class FileDateComparator implements Comparator
{
	/**
	 * Read once when the class loads and defaults to true; controls whether equal modification
	 * times are broken by created time.
	 */
	protected static boolean useCreatedTime = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("nameExpression.sort.useCreatedTime", true);
	
    protected NameExpression nexp;
    protected NameExpression secondaryNexp;
    
    public FileDateComparator()
    {
    }

    public FileDateComparator(NameExpression nexp)
    {
        this(nexp, null);
    }

    public FileDateComparator(NameExpression nexp, NameExpression secondaryNexp)
    {
        this();
        this.nexp = nexp;
        this.secondaryNexp = secondaryNexp;
    }
    
	protected List nexpList = new ArrayList();
	protected List secondaryNexpList = new ArrayList();
	/**
	 * False by default, so unless setSortByFileNamesAttributes(true) is called, only times and
	 * names decide the order.
	 */
	boolean sortByFileNamesAttributes;

    public int compare(Object o1, Object o2)
    {
    	File f1 = (File)o1;
    	File f2 = (File)o2;
    	int result = 0;

    	if (sortByFileNamesAttributes) {
    		String f1Name = f1.getName();
    		String f1Suffix = null;
    		// Splits at the first question mark: "app.log?2" gives name "app.log" and suffix "2",
    		// while "app.log?" keeps the suffix null.
    		int f1Index = f1Name.indexOf("?");
    		if (f1Index != -1) {
    			if (f1Index < f1Name.length()-1) {
    				f1Suffix = f1Name.substring(f1Index+1);
    			}
    			f1Name = f1Name.substring(0, f1Index);
    		}

    		String f2Name = f2.getName();
     		String f2Suffix = null;
    		int f2Index = f2Name.indexOf("?");
    		if (f2Index != -1) {
    			if (f2Index < f2Name.length()-1) {
    				f2Suffix = f2Name.substring(f2Index+1);
    			}
    			f2Name = f2Name.substring(0, f2Index);
    		}

    		// The single nexp is used only when nexpList holds exactly one entry. Otherwise each
    		// file gets the first list expression that accepts it, and if either file matches none
    		// the result stays 0.
    		if (nexpList.size() == 1 && nexp != null) {
    			result = NameExpression.compareFilesByNameAttributes(nexp, f1Name, nexp, f2Name);
    		} else {
    			NameExpression nexp1 = getNameExpressionByFileName(f1);
    			NameExpression nexp2 = getNameExpressionByFileName(f2);
    			if (nexp1 != null && nexp2 != null) {
    				result = NameExpression.compareFilesByNameAttributes(nexp1, f1Name, nexp2, f2Name);
    			}
    		}

    		// With a secondary expression set, a file lacking a suffix sorts after one that has
    		// it: the result is 1 when only f1 lacks it.
    		if (result == 0 && secondaryNexp != null) {
    			if (f1Suffix == null && f2Suffix == null) {
    				result =  0;
    			} else {
    				if (f1Suffix == null) {
    					result = 1;
    				} else if (f2Suffix == null) {
    					result = -1;
    				} else {
        		    	if (secondaryNexpList.size() == 1 && secondaryNexp != null) {
        		    		result = NameExpression.compareFilesByNameAttributes(secondaryNexp, f1Suffix, secondaryNexp, f2Suffix);
        		    	} else {
        		    		NameExpression secondaryNexp1 = getSecondaryNameExpressionByFileName(f1);
        		    		NameExpression secondaryNexp2 = getSecondaryNameExpressionByFileName(f2);
        		    		if (secondaryNexp1 != null && secondaryNexp2 != null) {
        		    			result = NameExpression.compareFilesByNameAttributes(secondaryNexp1, f1Name, secondaryNexp2, f2Name);
        		    		}
        		    	}
        	    		result = secondaryNexp.compareFilesByNameAttributes(f1Suffix, f2Suffix);
    				}
    			}
    		}
    	}

    	if (result == 0)
    	{
	        long f1time = f1.lastModified();
	        long f2time = f2.lastModified();
        
	        // Older files sort first; for example, f1 at 1000 and f2 at 2000 give -1.
	        long diff = f1time - f2time;
	        if (diff == 0 && useCreatedTime) {
	    		if ((f1 instanceof ZalmeRioFileWrapper) && (f2 instanceof ZalmeRioFileWrapper)) {
	    			ZalmeRioFileWrapper wrapper1 = (ZalmeRioFileWrapper)f1;
	    			ZalmeRioFileWrapper wrapper2 = (ZalmeRioFileWrapper)f2;
	            	long createTime1 = wrapper1.getCreatedTime();
	            	long createTime2 = wrapper2.getCreatedTime();
	                diff = createTime1 - createTime2;
	    		}            	
	        }
     
	        // Mapping the long difference to -1, 0 or 1 avoids narrowing it to int, which could
	        // flip the sign for large gaps.
	        result = (diff > 0) ? 1 : (diff < 0) ? -1 : 0;
	        
        	if (result == 0) 
        	{	
        		// The arguments are swapped, so tied names sort in descending order: "a.log"
        		// against "b.log" yields a positive result and a.log comes after b.log.
        		result = f2.getName().compareTo(f1.getName());
        	}
            	
    	}
        return result;
    }
    
    /**
     * Linear scan that returns the first accepting expression in insertion order, or null when
     * none accepts or the list is empty.
     */
    protected NameExpression getNameExpressionByFileName(File file)
    {
        for (int i=0; i<nexpList.size(); i++)
        {
            NameExpression ne = (NameExpression)nexpList.get(i);
            if (ne.accept(file)) {
            	return ne;
            }
        }
    	return null;
    }

    protected NameExpression getSecondaryNameExpressionByFileName(File file)
    {
        for (int i=0; i<secondaryNexpList.size(); i++)
        {
            NameExpression ne = (NameExpression)secondaryNexpList.get(i);
            if (ne.accept(file)) {
            	return ne;
            }
        }
    	return null;
    }

    
    public void addNexp(NameExpression nexp)
    {
    	nexpList.add(nexp);
    }

    public void addSecondaryNexp(NameExpression secondaryNexp)
    {
    	secondaryNexpList.add(secondaryNexp);
    }
    
    public NameExpression getNexp()
    {
        return nexp;
    }

    public void setNexp(NameExpression nexp)
    {
        this.nexp = nexp;
    }

	public NameExpression getSecondaryNexp() {
		return secondaryNexp;
	}
	
	public void setSecondaryNexp(NameExpression secondaryNexp) {
		this.secondaryNexp = secondaryNexp;
	}


	public boolean isSortByFileNamesAttributes() {
		return sortByFileNamesAttributes;
	}


	public void setSortByFileNamesAttributes(boolean sortByFileNamesAttributes) {
		this.sortByFileNamesAttributes = sortByFileNamesAttributes;
	}
}

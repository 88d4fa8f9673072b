package zalmerio.ext.delek.stationReport;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * Deals of one key of the summary report, split into product deals and fuel deals, each with its
 * count and summed amount; the count of the whole is the two counts together. Saved as a
 * SummaryDealInfo element.
 */
public class SummaryDealInfo extends SummaryDealStatusInfo
{
    public static final String SUMMARY_DEAL_INFO_TAG = "SummaryDealInfo";

    public static final String COUNT_PRODUCT_ATT = "countProduct";
    public static final String SUM_PRODUCT_ATT = "sumProduct";
    public static final String COUNT_FUEL_ATT = "countFuel";
    public static final String SUM_FUEL_ATT = "sumFuel";

    long countProduct = 0;
    double sumProduct = 0;
    long countFuel = 0;
    double sumFuel = 0;

    public SummaryDealInfo()
    {
    }

    protected String getTagName()
    {
        return SUMMARY_DEAL_INFO_TAG;
    }

    public Element getConfiguration(Document doc)
    {
        Element elem = super.getConfiguration(doc);
        elem.setAttribute(COUNT_PRODUCT_ATT, String.valueOf(countProduct));
        elem.setAttribute(SUM_PRODUCT_ATT, String.valueOf(sumProduct));
        elem.setAttribute(COUNT_FUEL_ATT, String.valueOf(countFuel));
        elem.setAttribute(SUM_FUEL_ATT, String.valueOf(sumFuel));
        return elem;
    }

    public void setConfiguration(Element elem)
    {
        super.setConfiguration(elem);
        countProduct = XMLUtil.getAttribute(elem, COUNT_PRODUCT_ATT, 0L);
        sumProduct = XMLUtil.getAttribute(elem, SUM_PRODUCT_ATT, 0.0d);
        countFuel = XMLUtil.getAttribute(elem, COUNT_FUEL_ATT, 0L);
        sumFuel = XMLUtil.getAttribute(elem, SUM_FUEL_ATT, 0.0d);
    }

    public long getCountProduct()
    {
        return countProduct;
    }

    public void setCountProduct(long countProduct)
    {
        this.countProduct = countProduct;
    }

    public double getSumProduct()
    {
        return sumProduct;
    }

    public void setSumProduct(double sumProduct)
    {
        this.sumProduct = sumProduct;
    }

    public long getCountFuel()
    {
        return countFuel;
    }

    public void setCountFuel(long countFuel)
    {
        this.countFuel = countFuel;
    }

    public double getSumFuel()
    {
        return sumFuel;
    }

    public void setSumFuel(double sumFuel)
    {
        this.sumFuel = sumFuel;
    }
}

/*
 * Describes one filter threshold: a numeric amount, a comparison kind taken from the four *_TYPE
 * constants, a type string and the inherited weight. These four values are written to and read
 * from XML attributes, compared in equals and joined in getKey. A new field therefore has to be
 * added in all of those places for them to stay consistent.
 */
package zalmerio.eye.computation.impl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationDefUnit;
import zalmerio.eye.util.XMLUtil;

public class FilterComputationDefUnit extends ComputationDefUnit {

    static final long serialVersionUID = -5786157492173024399L;

    public static final String AMOUNT_ATT = "amount";
    public static final String AMOUNT_TYPE_ATT = "amountType";
    public static final String TYPE_ATT = "type";
    /**
     * Comparison kinds stored in amountType. MORE_THAN_TYPE is the initial value and is also
     * passed as the default when reading configuration.
     */
    public static final int MORE_THAN_TYPE = 1;
    public static final int LESS_THAN_TYPE = 2;
    public static final int EQUALS_TYPE = 3;
    public static final int NOT_EQUALS_TYPE = 4;

    protected int amount = 0;
    protected int amountType = MORE_THAN_TYPE;

    protected String type = "";

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getAmountType() {
        return amountType;
    }

    public void setAmountType(int amountType) {
        this.amountType = amountType;
    }

    @Override
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        elem.setAttribute(AMOUNT_ATT, String.valueOf(this.getAmount()));
        elem.setAttribute(AMOUNT_TYPE_ATT, String.valueOf(this.getAmountType()));
        // String.valueOf writes a null type as the text "null".
        elem.setAttribute(TYPE_ATT, String.valueOf(this.getType()));
        return elem;
    }

    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        this.setAmount(XMLUtil.getAttribute(elem, AMOUNT_ATT, 0));
        this.setAmountType(XMLUtil.getAttribute(elem, AMOUNT_TYPE_ATT, MORE_THAN_TYPE));
        this.setType(XMLUtil.getAttribute(elem, TYPE_ATT, ""));
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o){
        if(!(o instanceof FilterComputationDefUnit)) return false;
        // Throws NullPointerException if this type is null.
        FilterComputationDefUnit fcdu = (FilterComputationDefUnit)o;
        
        // Compares the same four values that getKey joins, so equal units produce equal keys.
        return this.getAmount() == fcdu.getAmount() && 
        this.getAmountType() == fcdu.getAmountType() && 
        this.getType().equals(fcdu.getType()) && 
        this.getWeight() == fcdu.getWeight();
    }

    public String getKey(){
        // For example, type "Filter", amountType 1, amount 10 and weight 5 give "Filter_1_10_5".
        return type + "_" + this.getAmountType() + "_" + this.getAmount() + "_" + this.getWeight();
    }

    
}

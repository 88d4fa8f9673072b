/*
 * A data reference for transaction data that adds a transaction id and a position to the key built
 * by DataReference. getKeyParameters appends transId and then position; initFromKey reads them
 * back in that same order after the superclass tokens, so the two methods must change together.
 */
package zalmerio.logic.ui.log.data.transactions;

import java.util.StringTokenizer;

import zalmerio.eye.data.source.DataReference;

public class TransactionDataReference extends DataReference
{

    private static final long serialVersionUID = 7405310788741169152L;

    protected String transId;
    /**
     * Stays -1 until set.
     */
    protected int position = -1;

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    @Override
    protected String getKeyParameters() {
        StringBuffer result = new StringBuffer(super.getKeyParameters());

        addParameterToKey(result, getTransId());
        addParameterToKey(result, String.valueOf(getPosition()));//position is the same as lineNumber

        return result.toString();
    }

    @Override
    public void initFromKey(StringTokenizer tokens)
    {
        super.initFromKey(tokens);
        //Next parameter is the transaction id
        setTransId(tokens.nextToken());
        //Next one is the position
        setPosition(Integer.parseInt(tokens.nextToken()));
    }

    public int getPosition() {
        return position;
    }
    public void setPosition(int position) {
        this.position = position;
    }
}

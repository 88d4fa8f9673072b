/*
 * A filter aggregation result that also carries a DataExpression. The no-argument constructor
 * gives it type EXPRESSION_AGGREGATOR; the other constructor passes any type to the parent.
 */
package zalmerio.eye.data.aggregate;

import zalmerio.eye.data.util.functions.DataExpression;

public class ExpressionAggregationResult extends FilterAggregationResult
{
  static final long serialVersionUID = 6262542053345715348L;
  
  public static final String EXPRESSION_AGGREGATOR_TYPE = "EXPRESSION_AGGREGATOR";
  
  protected DataExpression dataExpression = null;
  
  public ExpressionAggregationResult()
  {
    this(EXPRESSION_AGGREGATOR_TYPE);
  }
  
  public ExpressionAggregationResult(String type)
  {
    super(type);
  }

  public DataExpression getDataExpression()
  {
    return dataExpression;
  }

  public void setDataExpression(DataExpression dataExpression)
  {
    this.dataExpression = dataExpression;
  }
  

}

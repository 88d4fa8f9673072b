/*
 * Describes one data expression to evaluate in an aggregation, read from and written to a
 * DataExpressionAgg element whose text content is the expression. getExp builds the DataExpression
 * lazily from classKey, expression and resultKey. When no expression text was given, it takes both
 * from the template named by templateId. The built object is transient, so it is rebuilt after
 * deserialization.
 */
package zalmerio.eye.data.aggregate.admin;

import java.io.Serializable;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.functions.DataExpression;
import zalmerio.eye.data.util.functions.DataExpressionManager;
import zalmerio.eye.data.util.functions.DataExpressionTemplate;
import zalmerio.eye.util.XMLUtil;

public class DataExpressionAggConf implements Cloneable, Serializable
{
	private static final long serialVersionUID = 5408093625337312437L;
	public static final String DATA_EXPRESSION_AGG_TAG="DataExpressionAgg", RESULT_KEY_ATT="resultKey", TEMPLATE_ID_ATT="templateId", CLASS_KEY_ATT="classKey";
	
	/**
	 * classKey stays "simple" unless a template supplies another; setConfiguration neither reads
	 * nor writes the classKey attribute.
	 */
	protected String expression = "", resultKey = null, classKey = "simple";
	protected transient DataExpression exp;
	protected String templateId = null;
	
	
	public void setConfiguration(Element elem)
	{
		setResultKey(XMLUtil.getAttribute(elem, RESULT_KEY_ATT, null));
		setExpression(XMLUtil.getElementData(elem));
		
		setTemplateId(XMLUtil.getAttribute(elem, TEMPLATE_ID_ATT, null));
	}
	
	protected Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(DATA_EXPRESSION_AGG_TAG);
		if(resultKey != null) elem.setAttribute(RESULT_KEY_ATT, resultKey);
		
		// A CDATA section keeps characters such as < and & in the expression unescaped.
		elem.appendChild(doc.createCDATASection(getExpression()));
		if(templateId != null) elem.setAttribute(TEMPLATE_ID_ATT, templateId);

		return elem;
	}
	
	public DataExpression getExp() {
		// without an own expression, take class key and expression from the template
		if(exp==null && (expression==null || expression.length()==0) && templateId!= null && templateId.length() > 0)
		{
			DataExpressionTemplate template = DataExpressionManager.getInstance().getTemplatebyId(templateId);
			if(template!= null)
			{
				// Template values overwrite these fields, so a later getConfiguration writes the
				// template's expression as this element's own text, next to templateId.
				this.classKey = template.getClassKey();
				this.expression = template.getExpression().trim();
			}
		}
		
		if(exp == null && expression != null && expression.length() > 0)
		{
			// Rechecks exp under the instance lock so that threads which both saw null build it
			// only once.
			synchronized (this) {
				if(exp == null) {
					DataExpression exp = DataExpression.createDataExpression(classKey);
					exp.setExpression(expression, new HashMap());
					if(resultKey != null) exp.setResultKey(resultKey);
					
					this.exp = exp;
				}
			}
		}
		return exp;
	}
	
	public void setExp(DataExpression exp) {
		this.exp = exp;
	}
	
	public String getExpression() {
		return expression;
	}
	
	public void setExpression(String expression) {
		if(expression != null) expression = expression.trim();
		this.expression = expression;
	}
	
	public String getResultKey() {
		return resultKey;
	}
	
	public void setResultKey(String resultKey) {
		this.resultKey = resultKey;
	}
	
	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}
	
	@Override
	public Object clone() 
	{
		DataExpressionAggConf result = null;
		
		try{
			result = (DataExpressionAggConf)super.clone();
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

}

/*
 * Turns a filter definition into a weight rule. A TotalComputationResult's counter is compared
 * with the definition's amount, and the definition's weight is returned on a match, otherwise -1.
 * The logic key is "total_" plus the definition key, and the factory reuses a logic registered
 * under that key with the global manager before building a new one. The definition is stored as a
 * child element and read back from the first ComputationDef element.
 */
package zalmerio.eye.computation.impl.logic;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationLogic;
import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.computation.GlobalComputationManager;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.computation.impl.TotalComputationResult;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class TotalFilterComputationLogic extends ComputationLogic
{
	static final long serialVersionUID = 4846869541721383913L;
	
	protected FilterComputationDefUnit defUnit = null;
	
	/**
	 * Without a definition, the key is null.
	 */
	public String getKey()
	{
		if (defUnit != null)
			return "total_" + defUnit.getKey();
		else
			return null;
	}	

	public double computeWeight(ComputationResult result)
	{
		if ((result == null) || (result instanceof TotalComputationResult == false))
			return -1;
		else
		{
			TotalComputationResult totalResult = (TotalComputationResult)result;						
			long total = totalResult.getTotal();
			
			// A negative definition weight disables the rule, so -1 is returned whatever the
			// total.
			if ((defUnit != null) && (defUnit != null) && (defUnit.getWeight() >= 0))
			{			
				// The int amount is widened to long for the comparisons. With type 1 and amount
				// 10, a total of 11 returns the weight and a total of 10 returns -1.
				int amount = defUnit.getAmount();
				
				// amount types: 1 greater, 2 less, 3 equal, 4 not equal
				switch (defUnit.getAmountType())
				{
					case 1:						
						if (total > amount)							
							return defUnit.getWeight();						
						break;
					case 2:						
						if (total < amount)							
							return defUnit.getWeight();						
						break;
					case 3:						
						if (total == amount)							
							return defUnit.getWeight();						
						break;
					case 4:						
						if (total != amount)							
							return defUnit.getWeight();						
						break;
				}
			}
			
			// Reached for an unknown amount type or when the comparison fails.
			return -1;
		}
	}

	public FilterComputationDefUnit getDefUnit()
	{
		return defUnit;
	}

	public void setDefUnit(FilterComputationDefUnit defUnit)
	{
		this.defUnit = defUnit;
	}
	
	public Element getConfiguration(Document doc)
	{		
		Element elem = super.getConfiguration(doc); 
		
		if (defUnit != null)
		{
			Element e = defUnit.getConfiguration(doc);
			
			if (e != null)
				elem.appendChild(e);
		}

		return elem;		
	}
	
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		
		Element e = XMLUtil.getFirstElementByTagName(elem, "ComputationDef");
		
		if (e != null)
		{
			// Configurator chooses the concrete instance from the element, and the same element is
			// then applied to that instance.
			FilterComputationDefUnit def = (FilterComputationDefUnit)Configurator.createInstance(e);
			
			if (def != null)
			{
				def.setConfiguration(e);			
			
				setDefUnit(def);
			}
		}
	}
	
	/**
	 * defUnit must not be null, because its key is read first. A logic found in the manager is
	 * returned as is, without this defUnit being set on it, and a newly built logic is not
	 * registered here.
	 */
	public static ComputationLogic createTotalFilterComputationLogic(FilterComputationDefUnit defUnit)
	{
		String logicTypeName = "total_" + defUnit.getKey();
		
		ComputationLogic logic = GlobalComputationManager.getInstance().getComputationLogic(logicTypeName);
		
		if (logic == null)
		{
			TotalFilterComputationLogic totalLogic = new TotalFilterComputationLogic();		
			totalLogic.setDefUnit(defUnit);
			logic = totalLogic;
		}

		return logic;
	}
}

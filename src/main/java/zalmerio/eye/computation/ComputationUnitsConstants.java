/*
 * Holds no constants or state; its only member is an empty public constructor.
 */
package zalmerio.eye.computation;

public class ComputationUnitsConstants 
{
	public ComputationUnitsConstants()
	{
	}
}

/*
 * Wraps the result of a computation function: a live function kept out of serialization and a
 * serializable form, with a flag telling whether the result is full. Printing prefers the live
 * function and falls back to the serialized form.
 */
package zalmerio.eye.shredder.impl.handler.models.complex;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.shredder.impl.readers.persistency.ShredderReaderPersistencyMeta;

public class ShredderDataComplexFunctionResult implements Serializable, Cloneable
{
	private static final long serialVersionUID = 2775316056299067699L;

	/**
	 * Transient and hidden from JSON, so after deserialization only funcSer remains.
	 */
	protected transient SearchDataComputationFunction computationFunction;

	protected Serializable funcSer = null;

	/**
	 * Starts true until setFullResult changes it.
	 */
	protected boolean isFullResult = true;

	@JsonIgnore
	public SearchDataComputationFunction getComputationFunction()
	{
		return computationFunction;
	}

	public void setComputationFunction(SearchDataComputationFunction computationFunction)
	{
		this.computationFunction = computationFunction;
	}

	/**
	 * Uses the function's own printData when present; otherwise prints funcSer only if it is
	 * persistency meta, and returns an empty string in every other case.
	 */
	public String getPrintableFunction()
	{
		StringBuffer buffer = new StringBuffer();

		if (computationFunction != null)
		{
			computationFunction.printData(buffer, "");
		}
		else if (funcSer instanceof ShredderReaderPersistencyMeta)
		{
			buffer.append(funcSer.toString());
		}

		return buffer.toString();
	}

	@JsonIgnore
	public Serializable getFuncSer()
	{
		return funcSer;
	}

	public void setFuncSer(Serializable funcSer)
	{
		this.funcSer = funcSer;
	}

	public void clean()
	{
	}

	@Override
	protected ShredderDataComplexFunctionResult clone() throws CloneNotSupportedException
	{
		return (ShredderDataComplexFunctionResult) super.clone();
	}

	public boolean isFullResult()
	{
		return isFullResult;
	}

	public void setFullResult(boolean fullResult)
	{
		isFullResult = fullResult;
	}
}

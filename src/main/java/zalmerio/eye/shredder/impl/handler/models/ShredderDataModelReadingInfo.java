/*
 * Tracks how long reading took and how it ended, and folds other infos into this one so the times
 * of partial readings add up.
 */
package zalmerio.eye.shredder.impl.handler.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class ShredderDataModelReadingInfo implements Serializable
{
	private static final long serialVersionUID = 1046833915833072152L;

	protected long totalReadingTime = 0;

	protected ShredderDataModelReadingInfoState state = ShredderDataModelReadingInfoState.NO_STATE;

	public long getTotalReadingTime()
	{
		return totalReadingTime;
	}

	public void setTotalReadingTime(long totalReadingTime)
	{
		this.totalReadingTime = totalReadingTime;
	}

	public void appendTotalReadingTime(long totalReadingTime)
	{
		this.totalReadingTime += totalReadingTime;
	}

	@JsonIgnore
	public boolean isFullCompleted()
	{
		// A null state counts as complete, as does NO_STATE; only ERROR and STOPPED make this
		// false.
		return state == null || state == ShredderDataModelReadingInfoState.NO_STATE || state == ShredderDataModelReadingInfoState.COMPLETED;
	}

	/**
	 * Adds the other info's time, and its state replaces this one only when it is ERROR or
	 * STOPPED; e.g. merging times 5 and 3 with states COMPLETED and STOPPED gives 8 and STOPPED,
	 * while merging a COMPLETED info never clears an earlier failure.
	 */
	public void merge(ShredderDataModelReadingInfo info)
	{
		if (info != null)
		{
			appendTotalReadingTime(info.getTotalReadingTime());

			if (!info.isFullCompleted())
			{
				setState(info.getState());
			}
		}
	}

	public ShredderDataModelReadingInfoState getState()
	{
		return state;
	}

	public void setState(ShredderDataModelReadingInfoState state)
	{
		this.state = state;
	}

	@Override
	public String toString()
	{
		return "ShredderDataModelReadingInfo{" +
				"totalReadingTime=" + totalReadingTime +
				", state=" + state +
				'}';
	}
}

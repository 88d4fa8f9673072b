/*
 * Wraps the inherited integer status as a transaction status that can be compared with another by
 * that code alone.
 */
package zalmerio.logic.transaction.data;

import zalmerio.logic.status.Status;

public class TransactionStatus extends Status
{
	static final long serialVersionUID = -3312310833228286826L;

	public TransactionStatus()
	{
		super();
	}

	public TransactionStatus(int status)
	{
		super(status);
	}

	/**
	 * This overloads rather than overrides Object.equals, so it runs only when the argument's
	 * static type is TransactionStatus; null yields false.
	 */
	public boolean equals(TransactionStatus _status)
	{
		if (_status == null)
		{
			return false;
		}
		return (this.status == _status.getStatus());
	}

}

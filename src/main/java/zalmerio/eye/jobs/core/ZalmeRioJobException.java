/*
 * A checked exception whose four constructors pass the message and cause directly to Exception.
 */
package zalmerio.eye.jobs.core;

public class ZalmeRioJobException extends Exception
{

    private static final long serialVersionUID=-7792830395826150068L;

    public ZalmeRioJobException()
    {
        super();
    }

    public ZalmeRioJobException(String message)
    {
        super(message);
    }

    public ZalmeRioJobException(Throwable cause)
    {
        super(cause);
    }

    public ZalmeRioJobException(String message, Throwable cause)
    {
        super(message, cause);
    }

}

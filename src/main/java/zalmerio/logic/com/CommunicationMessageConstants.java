/*
 * Shared integer message types and the admin text for a finished signal.
 */
package zalmerio.logic.com;

public class CommunicationMessageConstants 
{
    public static final int MESSAGE_DATA_TYPE = 1;
    public static final int MESSAGE_ADMIN_TYPE = 2;
    
    public static final String MESSAGE_ADMIN_FINISHED = "Finished";
}

package zalmerio.eye.automation.tasks.sms;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.sms.SmsAccount;
import zalmerio.eye.media.sms.SmsMedia;
import zalmerio.eye.pack.PackingUnitIdsMaps;

/**
 * Task that sends one configured text message through an SMS account looked up by id in the
 * address book at run time.
 */
public class SmsTask extends XpoTask {

  /**
   * Logs under the XpoTask category, not under SmsTask, so its messages share the base task
   * logger's settings.
   */
  Logger  log = Logger.getLogger(XpoTask.class);
  static Logger  evtlog = Logger.getLogger("events");
  
  public final String ATT_SMS_ACC_ID   = "smsAccountId";
  public final String ATT_SMS_MSG   = "smsMessage";
  
  public static final String TYPE_SMS = "sms";
  
  protected String smsAccountId = null;
  protected String smsMessage = null;
  
  /**
   * Getter method for SMS account id.
   */
  public String getSmsAccountId(){
    return smsAccountId;
  }
  
  /**
   * Setter method for SMS account id.
   * @param _smsAccountId : the account id to set.
   */
  public void setSmsAccountId(String _smsAccountId){
    smsAccountId = _smsAccountId;
  }
  
  /* (non-Javadoc)
   * @see zalmerio.config.XmlCofingFile#setConfiguration(org.w3c.dom.Element)
   */
  public void setConfiguration(Element elem) {
    super.setConfiguration(elem);
    // A missing attribute comes back from DOM as an empty string, so the id and message are never
    // null after loading from XML.
    setSmsAccountId(elem.getAttribute(ATT_SMS_ACC_ID));
    setSmsMessage(elem.getAttribute(ATT_SMS_MSG));
  }
  
  /* (non-Javadoc)
   * @see zalmerio.config.XmlCofingFile#getConfiguration(org.w3c.dom.Document)
   */
  public Element getConfiguration(Document doc) {
    Element elem = super.getConfiguration(doc);
    
    // The class key written here must match this class name, or the task cannot be rebuilt from
    // the saved configuration.
    elem.setAttribute("classKey", "zalmerio.eye.automation.tasks.sms.SmsTask");
    elem.setAttribute(ATT_SMS_ACC_ID, getSmsAccountId());
    elem.setAttribute(ATT_SMS_MSG, getSmsMessage());
    
    return elem;
  }
  
  public String getType(){
    return TYPE_SMS;
  }
  
  /**
   * Sends the configured message to the task's SMS account.
   */
  public void execute() {
    if(isDisabled()){
      return;
    }
    
    try {
      AddressBook book = AddressBook.getInstance();
      // Any exception here or below, including a failed cast or a null account, is caught and
      // logged, so the task never throws.
      SmsAccount acc = (SmsAccount)book.getAccountById(getSmsAccountId());
      if(log.isDebugEnabled()){
        log.debug("sending sms to number: " + acc);
      }
      
      SmsMedia.sendSmsMessage(acc,getSmsMessage());
      // Written only after sendSmsMessage returns without an exception.
      evtlog.info("[sms] SMS sent: Number="+acc.getNumber()+" Message="+getSmsMessage());
    } catch(Exception e){
      log.error("failed to send SMS",e);
    }
  }
  
  /**
   * Getter method for SMS message part.
   * @return String smsMessage
   */
  public String getSmsMessage() {
    return smsMessage;
  }
  
  /**
   * Setter method for SMS message part.
   * @param smsMessage : the smsMessage to set.
   */
  public void setSmsMessage(String smsMessage) {
    this.smsMessage = smsMessage;
  }
  
  /* (non-Javadoc)
   * @see zalmerio.eye.automation.tasks.XpoTask#updateTasks(zalmerio.eye.pack.PackingUnitIdsMaps)
   */
  public void updateTasks(PackingUnitIdsMaps idsMap) {
    // Replaces the account id with its mapped id when a package is imported; ids without a mapping
    // are kept as they are.
    if (idsMap == null || smsAccountId == null)
      return ;
    if (idsMap.getAccountsIdsMapping().containsKey(smsAccountId))
      smsAccountId = (String)idsMap.getAccountsIdsMapping().get(smsAccountId);
  }
}

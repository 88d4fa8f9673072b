/*
 * Registers a demo license for a trial extension when the license manager reports demo mode. It
 * reads userName and mail from the values map, checks them, sends them with a fresh registration
 * key to the license manager, and then refreshes the site properties. values must be set before
 * executeProcess runs.
 */
package zalmerio.middleware.bl.manager.administration.license.executers;

import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;

public class ExtendTrialBEExecuter extends BEExecuter
{
   private String userName;
   private String mailAddress;
   protected Map<String, Object> values = null;

   @Override
   protected Object executeProcess() throws Exception
   {
      // Outside demo mode nothing is registered, and the result is null rather than false.
      if (!ZalmerioLicenseManager.getInstance().isDemo())
      {
         return null;
      }
      // A key is created on each call and sent under "key", together with "fullName" and "email".
      String key = ZalmerioUtil.createRegistrationInfoKey();
      HashMap<String, String> map = new HashMap<String, String>();
      map.put("key", key);

      userName = (String) values.get("userName");
      mailAddress = (String) values.get("mail");

      if (userName == null || userName.length() == 0 || mailAddress == null || mailAddress.length() == 0)
      {
         throw new MiddlewareMissingArgumentException("Missing mandatory fields");
      }
      // Only the presence of '@' is checked: "a@b" passes, "ab" is rejected.
      if (mailAddress.indexOf("@") < 0)
         throw new MiddlewareIllegalArgumentException("Mail address not valid");

      if (userName != null)
      {
         map.put("fullName", userName);
      }

      if (mailAddress != null)
      {
         map.put("email", mailAddress);
      }

      try
      {
         ZalmerioLicenseManager.getInstance().registerDemoLicense(map);
        SiteManagment.getInstance().getZalmerioManagment().updateProperties();
      }
      catch (Exception e)
      {
         // Any failure in registration or in the property refresh is replaced by this generic
         // message; the original exception is not kept.
         throw new MiddlewareException("Registration process failed, please contact our support team.");
      }

      return true;
   }

   public String getMailAddress()
   {
      return mailAddress;
   }

   public void setMailAddress(String mailAddress)
   {
      this.mailAddress = mailAddress;
   }

   public String getUserName()
   {
      return userName;
   }

   public void setUserName(String userName)
   {
      this.userName = userName;
   }

   public Map<String, Object> getValues()
   {
      return values;
   }

   public void setValues(Map<String, Object> values)
   {
      this.values = values;
   }

}

/*
 * Abstract parameter holder for one wizard run: it names the wizard, the directory the wizards
 * live in, the target host, the account, the parent module and the user context. Subclasses add
 * their own fields and say which kind of query they are through getType. Every field is a plain
 * property with no checks.
 */
package zalmerio.eye.admin.wizards.common.exec;

import zalmerio.eye.media.Account;
import zalmerio.eye.site.UserContext;

public abstract class WizardExecutionQuery
{
   protected String wizardsBaseDirectory;
   protected String wizardId;
   protected String host;
   protected Account account;
   protected String parentModuleId;
   protected UserContext userContext;

   /**
    * Lets a runner tell the concrete query kinds apart without inspecting the subclass.
    */
   public abstract String getType();

   public String getWizardId()
   {
      return wizardId;
   }

   public void setWizardId(String wizardId)
   {
      this.wizardId = wizardId;
   }

   public Account getAccount()
   {
      return account;
   }

   public void setAccount(Account account)
   {
      this.account = account;
   }

   public String getHost()
   {
      return host;
   }

   public void setHost(String host)
   {
      this.host = host;
   }

   public String getParentModuleId()
   {
      return parentModuleId;
   }

   /**
    * Stores the value that getParentModuleId returns.
    */
   public void setParentModule(String parentModuleId)
   {
      this.parentModuleId = parentModuleId;
   }

   public String getWizardsBaseDirectory()
   {
      return wizardsBaseDirectory;
   }

   public void setWizardsBaseDirectory(String wizardsBaseDirectory)
   {
      this.wizardsBaseDirectory = wizardsBaseDirectory;
   }

    public UserContext getUserContext()
    {
        return userContext;
    }

    public void setUserContext(UserContext userContext)
    {
        this.userContext = userContext;
    }
}

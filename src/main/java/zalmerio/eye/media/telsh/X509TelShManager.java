/*
 * Builds command lines for external ssh, scp and sftp clients in which the password argument is an
 * X.509-style value instead of a literal password. Each construct method starts from the
 * configured client path and argument template. It replaces the [PASSWORD], [USERNAME] and [HOST]
 * placeholders with the expanded password argument and the current account's user name and network
 * address. updateSshUtil loads the password argument and the name of its environment override from
 * sshUtil properties. The constructor then applies that environment override.
 */
package zalmerio.eye.media.telsh;

import zalmerio.eye.media.telsh.config.SshConfigurationQuery;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * A class that is extended from External client based SSH manager.
 * 
 */

public class X509TelShManager extends ExtClientTelShManager
{
	static final long serialVersionUID = -5489365777546158041L;

	/**
	 * Name of the environment parameter that, when present, overrides extClientPasswordArg;
	 * updateSshUtil defaults it to externalClientPasswordArg.
	 */
	protected String extClientPasswordArgEnvKey;
    
    /**
     * Text substituted for [PASSWORD] after ZalmerioUtil.replaceWithEnvVariables is applied; its
     * default refers to ${zalmerio.root.path}.
     */
    protected String extClientPasswordArg;
    
    public X509TelShManager()
    {
        // These fields have no initializers, so any values assigned while super() runs are kept;
        // the environment override is applied after that, and only when the parameter is set.
        super();
        if(env.getEnvParam(extClientPasswordArgEnvKey) != null)
        {
            extClientPasswordArg = env.getEnvParam(extClientPasswordArgEnvKey);
        }
    }
    protected void updateSshUtil(SshConfigurationQuery sshConfigurationQuery)
    {
        // The parent's settings load first, then both properties are read through sshUtil, so each
        // call resets them to the configured or default values and discards an earlier environment
        // override.
        super.updateSshUtil(sshConfigurationQuery);

        extClientPasswordArgEnvKey = sshUtil.getProperty("extClientPasswordArgEnvKey","externalClientPasswordArg");
        extClientPasswordArg = sshUtil.getProperty("extClientPasswordArg","file://${zalmerio.root.path}conf/repository/x509");
    }

    protected String constructSshCommand()
    {
        StringBuffer command = new StringBuffer();

        // Replacement works on a local copy; the template field itself is never changed, so its
        // placeholders remain for later calls.
        String sshClientArgs = extSshClientArgs;
        command.append(handlePath(extSshClientPath));
        
        command.append(" ");
        // replace the username, host and password
        sshClientArgs = ZalmerioUtil.replaceAll(sshClientArgs, "[PASSWORD]",ZalmerioUtil.replaceWithEnvVariables(extClientPasswordArg));
        sshClientArgs = ZalmerioUtil.replaceAll(sshClientArgs, "[USERNAME]", getAccount().getUserName());
        sshClientArgs = ZalmerioUtil.replaceAll(sshClientArgs, "[HOST]", getAccount().getNetAddress());
        
        command.append(sshClientArgs);
        return command.toString();
    }

   protected String constructScpCommand(String sourceFile, String targetFile)
   {
       StringBuffer command = new StringBuffer();

       String scpClientArgs = extScpClientArgs;
       command.append(handlePath(extScpClientPath));
       command.append(" ");
       // replace the username, host and password
       scpClientArgs = ZalmerioUtil.replaceAll(scpClientArgs, "[PASSWORD]",ZalmerioUtil.replaceWithEnvVariables(extClientPasswordArg));
       scpClientArgs = ZalmerioUtil.replaceAll(scpClientArgs, "[USERNAME]", getAccount().getUserName());
       scpClientArgs = ZalmerioUtil.replaceAll(scpClientArgs, "[HOST]", getAccount().getNetAddress());
       
       command.append(scpClientArgs);

       // No separator is added after the arguments, so the scp template must end with a space
       // before the source path; source and target are separated by one space.
       command.append(handlePath(sourceFile));
       command.append(" ");
       command.append(handlePath(targetFile));

       return command.toString();
   }

   protected String constructSftpCommand()
   {
       StringBuffer command = new StringBuffer();

       String sftpClientArgs = extSftpClientArgs;
       command.append(handlePath(extSftpClientPath));
       command.append(" ");
       // Same substitution as the ssh command; unlike scp, nothing is appended after the
       // substituted arguments.
       sftpClientArgs = ZalmerioUtil.replaceAll(sftpClientArgs, "[PASSWORD]",ZalmerioUtil.replaceWithEnvVariables(extClientPasswordArg));
       sftpClientArgs = ZalmerioUtil.replaceAll(sftpClientArgs, "[USERNAME]", getAccount().getUserName());
       sftpClientArgs = ZalmerioUtil.replaceAll(sftpClientArgs, "[HOST]", getAccount().getNetAddress());

       command.append(sftpClientArgs);

       return command.toString();
   }
}

/*
 * Command-line client that turns "-key value" arguments into properties and merges them over
 * settings read from a classpath resource and from a file. It installs process-wide HTTPS
 * defaults, connects a messaging client and sends one request named by the "api" property. main
 * runs parsing, init and then start, which exits the JVM with status 0 on success and 1 on
 * failure. The properties left after the connection, api and file keys are removed become the
 * request parameters, and the "files" list is attached to the request.
 */
package com.zalmerio.sdk.client;

import com.zalmerio.sdk.client.messaging.ZalmerioMessageClient;
import com.zalmerio.sdk.client.messaging.common.PropertiesProducerHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;

public class ZalmeRioSDKClient {

	/**
	 * The name says all-trusting, but server chains are checked against the platform default trust
	 * manager. Client checks do nothing, and no accepted issuers are reported.
	 */
	private static final TrustManager[] ALL_TRUSTING_TRUST_MANAGER = new TrustManager[] { new X509TrustManager() {
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] certs, final String authType) {
            // No implementation is needed here.
        }
        // A new default trust manager is built on each call, and non-certificate security errors
        // are rethrown as CertificateException so that the interface signature holds.
        @Override
        public void checkServerTrusted(final X509Certificate[] certs, final String authType) throws CertificateException {
            try {
                defaultTrustManager().checkServerTrusted(certs, authType);
            } catch (CertificateException e) {
                throw e;
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
        }	    	
    }};

	/**
	 * Initialising with a null KeyStore makes the factory use the platform default trust material.
	 * The first X509 manager is returned, and a KeyStoreException is thrown if none exists.
	 */
	private static X509TrustManager defaultTrustManager() throws GeneralSecurityException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				return (X509TrustManager) tm;
			}
		}
		throw new KeyStoreException("No X509TrustManager available");
	}
		
	/**
	 * Filled by init and then trimmed by execute before sending, so execute changes this shared
	 * object.
	 */
	protected Properties prop = new Properties();
	/**
	 * With the default value, init reads "sdkClient.properties". Call setPrefix before init for a
	 * different name to take effect.
	 */
	protected String prefix = "sdk";
	
	
	protected void init(Properties extProp){
        try {
            // Wrapping the previous default verifier keeps hostname checks as they were while the
            // socket factory is replaced. Both settings apply to every HttpsURLConnection in the
            // JVM.
            final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession sslSession) {
                    return defaultVerifier.verify(hostname, sslSession);
                }
            });

            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, ALL_TRUSTING_TRUST_MANAGER, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }
        catch (Exception e)
        {
            //we dont care if we cant initialize..
        }	

        // Each trust store property keeps any value already set, for example with -D, and gets the
        // default shown here only when absent.
        System.setProperty("javax.net.ssl.trustStore", System.getProperty("javax.net.ssl.trustStore", ".keystore"));
        System.setProperty("javax.net.ssl.trustStorePassword", System.getProperty("javax.net.ssl.trustStorePassword", "changeit"));
        
		try{
			
			InputStream in = this.getClass().getClassLoader().getResourceAsStream(prefix + "Client.properties");
			if (in != null){
					try{
						prop.load(in);
					}catch(Exception e){
						e.printStackTrace();
					}finally{
						if (in != null){
							in.close();
						}					
					}
				}
			
			// Loaded after the classpath resource, so keys in a working-directory file override
			// the same keys from the resource.
			File f = new File(prefix + "Client.properties");
			if (f.exists()){
				FileInputStream fin = null;
				try{						
						fin = new FileInputStream(f);
						prop.load(fin);
					}catch(Exception e){
						e.printStackTrace();
					}finally{
						if (fin != null){
							fin.close();
						}
					}
				}
			
			
			// Applied last, so values from the command line win over both files.
			if (extProp != null){
				prop.putAll(extProp);
			}			
			
		}catch(Exception e){		
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads arguments in key/value pairs. For example {"-api", "\"a", "b\""} gives api = "a b":
	 * the leading quote is dropped, the next argument is joined with a space until the text ends
	 * in a quote, and that quote is removed. Null or empty input gives empty properties.
	 */
	private static Properties getArgumentsAsProperties(String[] args){
		
		if ((args == null) || (args.length == 0)){
			return new Properties();
		}
		
		Properties prop = new Properties();
		
		int i = 0;
		
		while (i < args.length){
			
			String key = args[i];
			
			// A key that is null or does not start with '-' ends the JVM with status 1.
			if (key != null && key.startsWith("-")){
				key = key.substring(1);
			}else{
				System.out.println("Unable to run sdk: Key value must be start with - character , parameter = " + args[i]);
				System.exit(1);
			}
			
			// A key in the last position has no value, so the JVM also exits with status 1.
			if (!(i < (args.length-1))){
				System.out.println("Unable to run sdk: No value parameter was supplied for key " + key);
				System.exit(1);
			}
			
			String value = args[i+1];			
			i+=2;
			
			if (value.startsWith("\"")){
				value = value.substring(1);
				// Turns a backslash followed by a quote into a placeholder, so an escaped quote is
				// not taken as the closing quote. The placeholder becomes a plain quote again
				// below.
				value = value.replaceAll("\\\\\\\"", "[QUOTES]");
				boolean foundEnd = false;
				if (value.endsWith("\"")){
					foundEnd = true;
				}
				// join the following arguments until one ends with a quote
				while (foundEnd == false){
					// If the arguments run out before a closing quote, the value keeps every
					// joined word and nothing is trimmed.
					if (i >= args.length){
						break;
					}
					String val = args[i];
					i++;
					val = val.replaceAll("\\\\\\\"", "[QUOTES]");
					value = value + " " + val;
					if (value.endsWith("\"")){
						foundEnd = true;
					}
				}
				if (foundEnd == true){
					value = value.substring(0,value.length()-1);
				}
					
			}
			// Placeholders let spaces, newlines, tabs and quotes pass through shell arguments.
			// They are replaced in unquoted values too.
			value = value.replaceAll("\\[QUOTES\\]", "\"");
			value = value.replaceAll("\\[SPACE\\]", " ");
			value = value.replaceAll("\\[NEW_LINE\\]", "\n");
			value = value.replaceAll("\\[TAB\\]", "\t");
			prop.setProperty(key,value);
			
		}
		
		return prop;
	}
	
	
	/**
	 * Turns the result of execute into the process exit status.
	 */
	public void start(){		
		boolean result = execute();
		if (result){
			System.exit(0);
		}else{
			System.exit(1);
		}		
	}

	
	/**
	 * Returns false, without connecting, when "api" is missing or empty or when any listed file
	 * does not exist. Otherwise it connects, sends one request and returns false on an exception
	 * or a server error.
	 */
	public boolean execute(){
		boolean result = true;
		String api = prop.getProperty("api");
		if (api == null || (api.length() == 0)){
			System.out.println("Client: No api parameter was found");
			return false;
		}
		
		System.out.println("Client: start sdk client with api " + api);
		
		try {
			File[] files = null;
			String filesStr = prop.getProperty("files");
		
			if (filesStr != null && filesStr.length() > 0){
				// Paths are separated by semicolons. For example "a.txt;b.txt" gives two files,
				// and each must exist.
				String[] filesArr = filesStr.split(";");
				files = new File[filesArr.length];
				
				for (int i = 0; i < filesArr.length; i++){
					files[i] = new File(filesArr[i]);
					if (files[i].exists() == false){
						System.out.println("File not found " + files[i]);
						return false;
					}
				}
			}

			ZalmerioClientManager clientMgr = new ZalmerioClientManager();			
			ZalmerioMessageClient zalmerioClient = null;
			boolean isConnected = false;
			try {
				zalmerioClient = (ZalmerioMessageClient)clientMgr.createClient(prop);
				if (zalmerioClient == null){// no client
					return false;
				}
				zalmerioClient.connect();
				
				ZalmeRioClientCommunication comm = zalmerioClient.getComm();
				// Set only after connect and getComm succeed, so the finally block closes only a
				// client that was connected.
				isConnected = true;
				
				// Connection, credential, api and files keys are removed so that only the
				// remaining properties reach the handler as request parameters.
				prop.remove(ZalmeRioClientConstants.CLIENT_COMM_ZALMERIO_URL);
				prop.remove("user");
				prop.remove("password");
				prop.remove("api");
				prop.remove("files");
				
				PropertiesProducerHandler handler = new PropertiesProducerHandler(api, prop);
				handler.setFiles(files);	
				ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
				executer.sendMessage(handler);

				if (handler.hasError()){
					String error = handler.getError();
					// An error without a message is rethrown as the handler's exception, and the
					// outer catch turns it into a false result.
					if (error == null){
						throw handler.createException();
					}else{
						// A message containing "Handler is null" is reported as an unknown api
						// name.
						if (error.indexOf("Handler is null") >= 0){
							System.out.println("Server error: unknown api " + api);
							result = false;
						}else{
							System.out.println("Server error: " + error);	
							result = false;
						}
						
					}					
				}				
			
			}catch(Exception e){
				e.printStackTrace();
				result = false;
			}finally{
				if (isConnected){
					if (zalmerioClient != null){
						zalmerioClient.close();
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			result = false;
		}
	
		System.out.println("Client: finished sdk client with api " + api);
		return result;
	}
		
	
	/**
	 * receives sdk client api and parameter and performs the action
	 * @param args parameter value
	 */
	public static void main(String[] args){
		
		// Parsing must come before init so that command-line values are merged last.
		Properties prop = getArgumentsAsProperties(args);
		ZalmeRioSDKClient client = new ZalmeRioSDKClient();
		client.init(prop);
		client.start();		
	}


	public String getPrefix() {
		return prefix;
	}


	/**
	 * Only takes effect if called before init reads the settings files.
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	

}

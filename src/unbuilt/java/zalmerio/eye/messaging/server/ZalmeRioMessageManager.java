/*
 * Turns an HTTP API request into a server message, dispatches it to a consumer handler and returns
 * the handler's reply as a JSON string. The constructor sets the shared session manager and loads
 * properties from messagesHandlers.properties and from every file in conf/general/messages/.
 * runJsonApiMessage copies request parameters and any JSON body into the message. It links the
 * message to the servlet session and, when security is on, attaches the user. The message then
 * goes to the handler created by createMessageHandler. Failures at each stage become an error
 * property in the output instead of an exception.
 */
package zalmerio.eye.messaging.server;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.common.messaging.MessageConsumerHandler;
import zalmerio.common.messaging.MessageManager;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageSession;
import zalmerio.config.Configuration;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;

public class ZalmeRioMessageManager extends MessageManager 
{
	static Logger log = Logger.getLogger(ZalmeRioMessageManager.class);  
	 
	/**
	 * Eager singleton, so the configuration files are read when the class loads.
	 */
	private static ZalmeRioMessageManager current=new ZalmeRioMessageManager();
  
	private ZalmeRioMessageManager() 
	{ 
		sesMgr = ZalmeRioServerSessionManager.getInstance();
		 
	    //load the entire messages advanced handlers
		prop = new Properties();
		// A missing main file is skipped without a log. Files in the directory load afterwards, so
		// a key repeated there overrides the earlier value, and among those files the listFiles
		// order decides.
		File f =  new File( Configuration.ZALMERIO_ROOT_PATH + "conf/general/messagesHandlers.properties" );
		FileInputStream  fis1 = null ;
		try
		{
			if ( f.exists() )
			{
				fis1 = new FileInputStream( f );
				prop.load( fis1 ); 
			} 
			
			File dir = new File( Configuration.ZALMERIO_ROOT_PATH + "conf/general/messages/" );
			 
			if ( dir.exists() )
			{
				// listFiles returns null on an I/O error, which the null check turns into loading
				// nothing.
				File[] files = dir.listFiles();  
				
				if ( files != null )
				{
					FileInputStream fis = null ;  
					for ( int i = 0 ;i<files.length ;i++ )
					{
						// Each file gets its own try, so one unreadable file is logged and the
						// rest still load.
						try 
						{
							fis = new FileInputStream( files[i] );
							prop.load( fis ); 
						} 
						catch (Exception e) 
						{
							log.error( "Failed to load properties file " + files[i] , e );		
						}
						finally{
							
							try {
								if ( fis != null ) {
									fis.close();
								}
							} catch (Exception e2) {
							}
							
						}
					}//end for...
				}
			}
			
		} 
		catch (Exception e) 
		{
			log.error( "Failed to load properties file " + f , e );
		}
		finally{ 
			
			try {
				if ( fis1 != null ) {
					fis1.close();
				}
			} catch (Exception e2) {
			}
			
		}
	}
	
	public synchronized static ZalmeRioMessageManager getInstance(){
		return current;
	}
	
	@Override
	public MessageConsumerHandler createMessageHandler(ZalmeRioMessage message) {
		try
		{
			return super.createMessageHandler(message);
		}
		catch( Exception e)
		{
			log.error( "Failed to create message handle" , e);
		}
		return null;
	} 
	
	public String runJsonApiMessage( final HttpServletRequest request )
	{
		ZalmeRioMessage responseMessage = null;
		ZalmeRioServerMessage requestMessage = new ZalmeRioServerMessage();
		 
		try{
			
			if ( sesMgr != null )
			{
				/**
				 * <p>Java API's is where we managed to define restfulservice on top of ZalmeRio.
				 * Following code presents the API key name (id) and its parameters value       
				 */
				{
					Enumeration e = request.getParameterNames();
					
					Properties prop = new Properties();
					String parameterName = null ;
					while (e.hasMoreElements())
					{
						parameterName = (String)e.nextElement();
						 
						// The api parameter, matched case-insensitively, chooses the handler key.
						// Every parameter, api included, is also copied as a property, and
						// getParameter gives the first value of a repeated name.
						if ( parameterName.equalsIgnoreCase("api")) {
							requestMessage.setHandlerKey( request.getParameter(parameterName) );
						}
						requestMessage.setProperty( parameterName , request.getParameter(parameterName) );
					} 
				}
				
				/**
				 * <p>Json parameters we enabled to be added as a json data,           
				 * with this way we can easily run several APIs by pass Array of values to APi 
				 */
				{
					BufferedReader in = null ;
					try
					{
						String content = request.getContentType();
						// contains lets a type such as application/json with a charset suffix
						// match as well.
						if ( content != null && content.contains("application/json")) 
						{
							in = new BufferedReader(new InputStreamReader(request.getInputStream()));
			                
			                StringBuilder buffer = new StringBuilder();
			                String inputLine;
			                while ((inputLine = in.readLine()) != null) {
			                    buffer.append(inputLine).append("\n");
			                }
			                
			                String json = buffer.toString().trim();   
			                if ( json.length() > 0 )
			                {
			                	// form-encoded body: join the values and url-decode them into json
			                	if ( json.startsWith("0=")) {
			                		String[] arr = json.split("&");
			                		buffer = new StringBuilder(arr.length);
			                		int index = -1 ;
			                		for ( int i = 0;i<arr.length ;i++ )
			                		{
			                			
			                			index = arr[i].indexOf("=");
			                			if ( index > 0 ) {
			                				String code = arr[i].substring( index +1 );
			                				buffer.append( code ); 
			                			}		                			
			                		}
			                		
			                		json = buffer.toString();
			                		json = URLDecoder.decode(json) ;
			                	}
			                	
			                	try
								{
				                	JSONParser parser = new JSONParser();
				                	// Only a top-level JSON object becomes the message data; any
				                	// parse or cast failure is logged and the request goes on
				                	// without data.
				                	JSONObject obj = (JSONObject)parser.parse( json ); 
									if ( obj != null ){
										requestMessage.setData( obj );
									}
								}
								catch( Exception e)
								{
									log.error( "Failed to parse json " + json , e );
								}
			                	
			                }
			                
						}
					}
					catch (Exception  e) {
						log.error( "Failed to get input stream" , e );
					}
					finally
					{
						if ( in != null )
						{
							try
							{
								in.close();
							}
							catch( Exception e)
							{}
						}
						 
					}
				}
			 
				// Reuses the existing servlet session instead of creating one; its id links the
				// message to the session manager entry.
				HttpSession session = request.getSession(false);  
				requestMessage.setSessionId(session.getId());
				 
				//it's important to set the request to be json, this is default resultType
				if ( requestMessage.getResultType() == null  ) {
					requestMessage.setResultType("json");
				}  
				
				// ------------------- security context   	 					
				ZalmeRioMessageSession zalmerioSession = sesMgr.getSession( session.getId() );
			    // With security on, a manager session is registered under the servlet session id
			    // if none exists, and registerSession keeps that id because it is not empty. With
			    // security off, nothing is registered and the user fields stay null.
			    if ( WebSecurityManager.getInstance().isSecurityEnabled() )
			    { 
			    	if ( zalmerioSession == null )
					{
						zalmerioSession = new ZalmeRioMessageSession(); 
						
						zalmerioSession.setId( session.getId() );
						sesMgr.registerSession( zalmerioSession );
					}
			    	 
					// attach the user and the user environment
			    	UserEnvironment env = UserEnvironment.getUserEnvironment( request );
					UserContext userContext = env.getUserContext();
					requestMessage.setUserContext( userContext );
					requestMessage.setUserEnvironment( env );
					
			    } 
			    // ---------------------------
			    			    
			    //initiate the consumer handler
				MessageConsumerHandler handler = ZalmeRioMessageManager.getInstance().createMessageHandler( requestMessage );
				
				if ( handler != null )
				{
					try
					{
						// An exception from the handler is replaced by a response holding only an
						// error property, so the client still receives JSON.
						handler.messageArrived( requestMessage );
					}
					catch( Exception e)
					{
						ZalmeRioMessage message = new ZalmeRioMessage();
						message.setProperty( "error" , "Handler failed to prepare the response from the reason " + e.getMessage() );					 
						handler.setResponse( message  );
					}
				}
				
				if ( handler != null ) {
					responseMessage = handler.getResponse();
				}
				else{
					responseMessage = new ZalmeRioMessage();
					responseMessage.setProperty( "error" , "Api doesn't exists for " + requestMessage.getHandlerKey() );
				} 
			}
			else
			{
				responseMessage = new ZalmeRioMessage();
				responseMessage.setProperty( "error" , "Missing session manager" );
				log.error( "No session manager" );
			}
		}
		catch( Throwable e)
		{	
			responseMessage = new ZalmeRioMessage();
			responseMessage.setProperty( "error" , "An error occurred on server side " + e.getMessage() );
			log.error( "Failed to run api for " + requestMessage.getHandlerKey() , e );
		} 
		 	 
		/**
		 * At this stage we are having responseMessage object with properties that need to parse them to json format
		 * and than write the response to output stream.
		 * */
		JSONObject result = new JSONObject();
		// If the handler returns no response, the output is an empty JSON object.
		if ( responseMessage != null )
		{
			Properties prop= responseMessage.getProperties();
			if ( prop != null )
			{			 
				Iterator iterator = prop.keySet().iterator();
				
				String key = null ;
				while ( iterator.hasNext() )
				{
					key = (String)iterator.next();
					// sessionId and messageId are left out of the output; every other property is
					// copied as a string value.
					if ( !key.equals("sessionId") &&  !key.equals("messageId") ) {
						
						Object value = prop.getProperty( key );
						result.put( key , value );
					} 
				}			
			}
			
			/**
			 * Sometimes we are having in the message.getData() the result 
			 * returned from the RestfulAPIs on the server   
			 */
			if ( responseMessage.getData() instanceof JSONObject ) {
				result.put( "data" , responseMessage.getData() );
			}			 					
		} 
		return result.toJSONString();
	}
}

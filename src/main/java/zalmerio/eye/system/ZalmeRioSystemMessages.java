/*
 * Keeps SystemMessage objects in an in-memory list, filters them on request and renders them as an
 * RSS 2.0 element. Messages are accepted only when user messages are enabled, which is always the
 * case in demo license mode and otherwise follows userMessage.enable. The list is trimmed from the
 * oldest end once it grows past maxMessages. Readers work on a copy taken under the list's lock,
 * so filtering and rendering run without holding it.
 */
package zalmerio.eye.system;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.util.XMLUtil;

/**
 * 
 * ZalmeRio system messages
 *
 */
public class ZalmeRioSystemMessages 
{
	/**
	 * A shared static SimpleDateFormat, which is not thread-safe, so toRSSXML formats with it
	 * while holding its lock. Its GMT zone gives the RSS pubDate form.
	 */
	public static final SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
	static
	{
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	protected Logger log = Logger.getLogger(getClass());

	/**
	 * Raw list of SystemMessage in arrival order, oldest first; it is also the monitor for every
	 * access.
	 */
	protected ArrayList systemMessages;
	protected boolean isDemo;
	/**
	 * Decided once at construction, so later property changes are not seen by this instance.
	 */
	protected boolean userMessageEnabled;
	/**
	 * Zero or a negative value turns trimming off.
	 */
	protected int maxMessages;
	
	
	public ZalmeRioSystemMessages() 
	{
		this.systemMessages = new ArrayList();
		this.isDemo = ZalmerioLicenseManager.getInstance().isDemo();
		this.userMessageEnabled = isDemo ? true : Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("userMessage.enable", false);
		this.maxMessages = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("userMessage.maxMessages", 1000); 
	}
	
	/**
	 * Adding of a new system message to the system
	 * @param message
	 */
	public void addSystemMessage(SystemMessage message)
	{
		if (!this.userMessageEnabled)
			return;
		
		if (message != null)
		{
			synchronized (systemMessages) 
			{
				// Trimming starts only once the size exceeds the limit. With 1000, a list of 1001
				// drops its first 200, leaving 801 before the new message makes 802. A limit below
				// 5 gives newStart 0, so nothing is trimmed.
				if (maxMessages > 0 && this.systemMessages.size() > maxMessages)
				{
					int newStart = (int)(this.maxMessages * 0.2);
					if (newStart > 0)
					{
						ArrayList list = new ArrayList();
						list.addAll(this.systemMessages.subList(newStart, this.systemMessages.size()));	
						// The same list object is refilled, so all threads keep locking one monitor.
						systemMessages.clear();
						systemMessages.addAll(list);
					}
				}
				systemMessages.add(message);
			}
		}
	}
	
	
	public List getAllSystemMessages()
	{
		synchronized (systemMessages) 
		{
			// Shallow copy under the lock; the message objects themselves are shared with the
			// store.
			return (List)this.systemMessages.clone();
		}
	}

	/**
	 * Gets all systems message that are filter by the given parameters.
	 * @param channel
	 * @param fromTime
	 * @param toTime
	 */
	public List getSystemMessages(String channel, long fromTime, long toTime, String user, String groupId)
	{
		// A null text filter or a non-positive time means that criterion is skipped; time bounds
		// are inclusive, and a message with a null channel, user or group fails a non-null filter
		// on it.
		ArrayList list = new ArrayList();
		
		List messages = getAllSystemMessages();
		for (int i=0; i<messages.size(); i++)
		{
			SystemMessage message = (SystemMessage)messages.get(i);
			if ((channel == null || (message.getChannel() != null && message.getChannel().equals(channel)))
				&&
				(user == null || (message.getUser() != null && message.getUser().equals(user)))
				&&
				(groupId == null || (message.getGroupId() != null && message.getGroupId().equals(groupId)))
				&&
				(fromTime <= 0 || message.getTime() >= fromTime)
				&& 
				(toTime <= 0 || message.getTime() <= toTime)
			)
			{
				list.add(message);
			}
		}
		
		return list;
	}

	/**
	 * Getting of the system messages as  RSS feeds XML element
	 * @param messages
	 */
	public Element toRSSXML(List messages, String baseUrl)
	{
		Document doc;
		try 
		{
			doc = XMLUtil.buildXml();

			Element rssElem = doc.createElement("rss");
			rssElem.setAttribute("version", "2.0");
			
			// With no base URL from the caller, the configured one gets a trailing slash, or the
			// localhost default is used. A caller's value is used as is, so it needs its own
			// trailing slash, because paths are appended directly.
			if (baseUrl == null)
			{
				baseUrl = Configuration.getInstance().getBaseURL();
				
				if (baseUrl == null)
				{
					baseUrl = "http://localhost:30303/logeye/";	
				}
				else
				{
					baseUrl += "/";
				}
				
			}

			
			// Groups messages by channel, with a null channel under the "" key. HashMap order
			// decides the channel order, while items inside a channel keep the input order.
			HashMap map = new HashMap();
			for (int i=0; i<messages.size(); i++)
			{	
				SystemMessage message = (SystemMessage)messages.get(i);
				List channels = (List)map.get(message.getChannel() == null ? "" : message.getChannel());
				if (channels == null)
				{
					channels = new ArrayList();
					map.put(message.getChannel() == null ? "" : message.getChannel(), channels);
				}
				
				channels.add(message);
			}
				
			if (map.size() > 0)
			{
				Iterator iterator = map.values().iterator();
				while (iterator.hasNext())
				{
					List l = (List)iterator.next();
					SystemMessage message = (SystemMessage)l.get(0);
					
				Element e;
				Element channelElem;
				channelElem = doc.createElement("channel");
				// Every channel element gets the same fixed title and link, whatever its channel
				// key.
				channelElem.appendChild(XMLUtil.createElementValue(doc, "title", "ZalmeRio Center feeds"));
				channelElem.appendChild(XMLUtil.createElementValue(doc, "link", baseUrl + "common/systemMessagesRSS.jsp"));
				for (int i=0; i<l.size(); i++)
				{	
					message = (SystemMessage)l.get(i);
					Element itemElem = doc.createElement("item");
					
					if (message.getTitle() != null && message.getTitle().length() > 0)
					{
						e = doc.createElement("title");
						XMLUtil.setElementValue(e, message.getTitle());
						itemElem.appendChild(e);
					}
	
					if (message.getLinkURL() != null && message.getLinkURL().length() > 0)
					{
						e = doc.createElement("link");
						XMLUtil.setElementValue(e, baseUrl + message.getLinkURL());
						itemElem.appendChild(e);
					}
					
					if (message.getMessage() != null && message.getMessage().length() > 0)
					{
						e = XMLUtil.createCDataElementValue(doc, "description", message.getMessage());
						itemElem.appendChild(e);
					}
					
					if (message.getGroupId() != null && message.getGroupId().length() > 0)
					{
						e = doc.createElement("guid");
						String url = message.getGroupId();
						// The guid is the base URL joined with the trimmed group id.
						XMLUtil.setElementValue(e, baseUrl + url.trim());
						itemElem.appendChild(e);					
					}
	
					if (message.getTime() > 0)
					{
						e = doc.createElement("pubDate");
						// The shared formatter is not thread-safe, so it is used only under its
						// own lock.
						synchronized (dateFormat)
						{
							XMLUtil.setElementValue(e, dateFormat.format(new Date(message.getTime())));
						}
						itemElem.appendChild(e);					
					}
	
					if ((message.getType() != null && message.getType().length() > 0))
					{
						String type = message.getType();
						String image = "";
						// Only the alert, info and tip types map to an image; any other type adds
						// no image element.
						if (type.equals("alert"))
							image = "images/ui/alert.gif";
						else if (type.equals("info"))
							image = "images/ui/info.gif";
						else if (type.equals("tip"))
							image = "images/ui/tip.gif";
						
						if (image != null && image.length() > 0)
						{
							Element imageElem = doc.createElement("image");
							e = doc.createElement("url");
							XMLUtil.setElementValue(e, baseUrl + image);
							imageElem.appendChild(e);
							
							if ((message.getLinkURL() != null && message.getLinkURL().length() > 0))
							{
								e = doc.createElement("link");
								XMLUtil.setElementValue(e, baseUrl + message.getLinkURL().trim());
								imageElem.appendChild(e);
							}
							
							itemElem.appendChild(imageElem);
						}
					}
					
					channelElem.appendChild(itemElem);
				}
				
				rssElem.appendChild(channelElem);
			}
		}
			else
			{
				// Even with no messages, one empty channel is emitted, so the feed always has a
				// channel.
				Element channelElem;
				channelElem = doc.createElement("channel");
				channelElem.appendChild(XMLUtil.createElementValue(doc, "title", "ZalmeRio Center feeds"));
				channelElem.appendChild(XMLUtil.createElementValue(doc, "link", baseUrl + "common/systemMessagesRSS.jsp"));
				rssElem.appendChild(channelElem);
			}
			
			return rssElem;
		} 
		catch (Exception e) 
		{
			// Any failure is logged and null is returned, so callers must handle a null element.
			log.error("Failed to get RSS XML", e);
		}
		
		return null;
	}
}

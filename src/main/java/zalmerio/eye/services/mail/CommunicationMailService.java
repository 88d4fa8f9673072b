/*
 * Processes incoming mails whose trimmed subject equals "ZalmeRioCommunicationMessage", ignoring
 * case, and answers the sender. The request is read from a gzip-compressed serialized attachment
 * named XpoLognMessage.dat, or else from a <ZalmeRioMessage> XML block in the mail text. Any other
 * attachments are saved to a per-mail temp directory and attached to the request. A handler from
 * ZalmeRioMessageManager then builds the response, which is mailed back. Every matching mail is
 * flagged deleted unless an exception interrupts processing.
 */
package zalmerio.eye.services.mail;

import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeBodyPart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.common.messaging.MessageConsumerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageBuilder;
import zalmerio.common.messaging.util.ObjectStreamFilter;
import zalmerio.config.Configuration;
import zalmerio.eye.media.mail.MailAccount;
import zalmerio.eye.media.mail.PostOffice;
import zalmerio.eye.media.mail.XplgMailEvent;
import zalmerio.eye.messaging.server.ZalmeRioMessageManager;
import zalmerio.eye.util.XMLUtil;

public class CommunicationMailService extends XplgMailService {
	

	@Override
	public void mailArrived(XplgMailEvent event) {
		// The base class handles every mail first, before the subject is checked.
		super.mailArrived(event);
		try {
			Message msg = event.getMessage();
			String subject = msg.getSubject();
			if(subject == null){
				return;
			}
			subject = subject.trim();
			if(subject.equalsIgnoreCase("ZalmeRioCommunicationMessage")){
				// A plain mail's content is used as is. For multipart mail this is reset to null
				// and then set from the text/plain parts that have no disposition, with the last
				// such part winning.
				String content = msg.getContent().toString();
				ArrayList filesList = new ArrayList();
				ZalmeRioMessage zalmerioMessage = null;
				if(msg.getContent() instanceof Multipart){
					content = null;
					Multipart mp = (Multipart)msg.getContent();
					File tmpDir = null;
					int n = mp.getCount();
					for(int i=0;i< n;i++){
						Part part = mp.getBodyPart(i);
						String disposition = part.getDisposition();

						// Parts with a disposition but no file name fall through both branches and
						// are ignored.
						if((disposition != null) && (part.getFileName() != null) && (disposition.equals(Part.ATTACHMENT) || disposition.equals(Part.INLINE))){
							if(part.getFileName().equalsIgnoreCase("XpoLognMessage.dat")){
								zalmerioMessage = createMessage(part);
							}
							else{
								   // The directory is created lazily, once per mail and named by
								   // the current time in milliseconds, so mails without extra
								   // attachments create none.
								   if(tmpDir == null){
									   tmpDir = new File(Configuration.ZALMERIO_TEMP_PATH+"email/"+System.currentTimeMillis());
									   tmpDir.mkdirs();
									}
								   File f =  saveFile(part, tmpDir);
							       filesList.add(f);					
							}
						}
						else if (disposition == null) { 
							MimeBodyPart mbp = (MimeBodyPart)part;
							if (mbp.isMimeType("text/plain")) { 
								content = mbp.getContent().toString();
							} 
						}
					}
				}
				if(zalmerioMessage == null){
					String xmlStr = null;
					// a multipart mail without a plain text part has no content
					int index = content != null ? content.indexOf("<ZalmeRioMessage>") : -1;
					if(index >= 0){
						int index1 = content.indexOf("</ZalmeRioMessage>",index);
						if(index1 >= 0){
							// The closing tag is searched only after the opening one and kept in
							// the slice: for "x<ZalmeRioMessage>a</ZalmeRioMessage>", index is 1
							// and the slice ends 18 characters after index1.
							xmlStr = content.substring(index,index1+"</ZalmeRioMessage>".length());
						}	
					}
			    if(xmlStr != null){		
		      	   // Only the first ZalmeRioMessage element of the parsed document becomes the
		      	   // request.
		      	   Document doc = XMLUtil.parseString(xmlStr).getOwnerDocument();
			    	if(doc != null){
			    		NodeList list = doc.getElementsByTagName("ZalmeRioMessage");
			    		zalmerioMessage = ZalmeRioMessageBuilder.createMessageFromXml((Element)list.item(0));
			    		zalmerioMessage.setResultType("xml");
			    	}
			     }	
			    else{
				  // This error reply is sent only when no complete tag block was found.
				  replayMessage(msg, "Problem in query, Please check the following parameters:\n\n- Mail is in plain format.\n- ZalmeRioMessage tag exists and valid.");				
			      }
				}
				if(zalmerioMessage != null){
					// Attached files are set only when at least one was saved.
					if(filesList.size() >0){
						File[] files = (File[])filesList.toArray(new File[filesList.size()]);
						zalmerioMessage.setAttachedFiles(files);
					}
					handleZalmeRioMessage(zalmerioMessage, msg, content);
				}
				// handled: the mail job expunges it on closing, so it is not answered again
				msg.setFlag(Flags.Flag.DELETED, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	protected void handleZalmeRioMessage(ZalmeRioMessage zalmerioMessage, Message msg, String content) throws Exception{
		
			MessageConsumerHandler handler = ZalmeRioMessageManager.getInstance().createMessageHandler(zalmerioMessage);
			// Without a handler no reply is sent at all.
			if(handler != null){
				
				ZalmeRioMessage reponseMessage = null;
				
				try {
					handler.messageArrived(zalmerioMessage);
					reponseMessage = handler.getResponse();
				}catch (Exception e) {
					reponseMessage = new ZalmeRioMessage();
					reponseMessage.setProperty("error", "Handler failed to prepare the response");
				}			
				if(reponseMessage != null){
					Element e = ZalmeRioMessageBuilder.getMessageAsXml(reponseMessage, XMLUtil.buildXml());			
					String text = "";
					if(e != null){
					   text = XMLUtil.getXml(e, true);
					}
					// The original request text is appended below the response so the sender can
					// match the two.
					if(content != null){
						text = text + "\n\n\n -------------- request -----------------\n";
						text = text + content;
					}
	               replayMessage(msg, text);
				}
			}
	}
	
	protected void replayMessage(Message msg, String message) throws Exception{
		MailAccount from = new MailAccount();
		// The reply goes from the first To address of the incoming mail to its first From address.
		from.setMailAddress(msg.getRecipients(Message.RecipientType.TO)[0].toString());        		  
		MailAccount to = new MailAccount();
		to.setMailAddress(msg.getFrom()[0].toString());
		PostOffice.sendMail(from, to, "Re:ZalmeRioCommunicationMessage", message);
	}

	protected File saveFile(Part part,File dir) throws Exception{
        // keep only the base name so the attachment cannot be written outside dir
        File f = new File(dir,new File(part.getFileName()).getName());
        FileOutputStream stream = new FileOutputStream(f);
        InputStream in = part.getInputStream();
        byte[] bytes = new byte[4096];
        int count = -1;
        // Copying stops when read returns zero or -1.
        while((count = in.read(bytes)) > 0){
           stream.write(bytes, 0 , count);	
        }
        stream.close();
        in.close();
        return f;
	}
	
	protected ZalmeRioMessage createMessage(Part part) throws Exception{		
		GZIPInputStream zis = new GZIPInputStream(part.getInputStream());		
	    ObjectInputStream objIn = new ObjectInputStream(zis);
	    // The filter is set before readObject, so it applies to every object in the stream.
	    objIn.setObjectInputFilter(ObjectStreamFilter.FILTER);
	    return (ZalmeRioMessage)objIn.readObject();
	}

}

package zalmerio.common.messaging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zalmerio.common.messaging.util.ObjectStreamFilter;

/**
 * Turns messages into text and back: a line form for console communication and an xml form for
 * mail communication.
 *
 * The line form is "msg:[properties][data]MSG_END", where properties is the message's properties
 * list and data is empty (no data), "s" followed by the url-encoded text of a String data, or "o"
 * followed by the Base64 of any other serialized data.
 *
 * The xml form is a ZalmeRioMessage element with a Property element (attributes name and value)
 * for each property and a Data element holding the text of a String data, or, with the attribute
 * type "o", the Base64 of any other serialized data. When read, the attributes of the
 * ZalmeRioMessage element are taken as properties too.
 */
public class ZalmeRioMessageBuilder {

	public static final String MESSAGE_START = "msg:[";
	public static final String MESSAGE_END = "]MSG_END";
	protected static final String PART_SEPARATOR = "][";
	protected static final char STRING_DATA = 's';
	protected static final char OBJECT_DATA = 'o';

	public static final String MESSAGE_TAG = "ZalmeRioMessage";
	public static final String PROPERTY_TAG = "Property";
	public static final String DATA_TAG = "Data";
	public static final String NAME_ATT = "name";
	public static final String VALUE_ATT = "value";
	public static final String TYPE_ATT = "type";

	/**
	 * Creates the line form of the message. When breakLines is set, the text is cut into lines of
	 * at most maxLineLength characters (the text holds no white space, so the lines joined again
	 * give the same text).
	 */
	public static String createMessageString(ZalmeRioMessage msg, boolean breakLines, int maxLineLength) throws IOException {
		if (msg == null) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append(MESSAGE_START);
		buffer.append(msg.getPropertiesList());
		buffer.append(PART_SEPARATOR);
		Object data = msg.getData();
		if (data instanceof String) {
			buffer.append(STRING_DATA).append(ZalmeRioMessage.encode((String) data));
		} else if (data != null) {
			buffer.append(OBJECT_DATA).append(toBase64(data));
		}
		buffer.append(MESSAGE_END);

		if (!breakLines || maxLineLength <= 0 || buffer.length() <= maxLineLength) {
			return buffer.toString();
		}
		StringBuffer lines = new StringBuffer(buffer.length() + buffer.length() / maxLineLength + 1);
		for (int i = 0; i < buffer.length(); i += maxLineLength) {
			if (i > 0) {
				lines.append('\n');
			}
			lines.append(buffer.substring(i, Math.min(buffer.length(), i + maxLineLength)));
		}
		return lines.toString();
	}

	/**
	 * Reads a message from its line form; the text may be cut into lines. Returns null when the
	 * text is not a message.
	 */
	public static ZalmeRioMessage createMessageFromString(String text) throws IOException, ClassNotFoundException {
		if (text == null) {
			return null;
		}
		text = text.replaceAll("\\s", "");
		int start = text.indexOf(MESSAGE_START);
		int end = text.lastIndexOf(MESSAGE_END);
		if (start < 0 || end < start + MESSAGE_START.length()) {
			return null;
		}
		String body = text.substring(start + MESSAGE_START.length(), end);
		int sep = body.indexOf(PART_SEPARATOR);
		String propertiesList = sep < 0 ? body : body.substring(0, sep);
		String dataText = sep < 0 ? "" : body.substring(sep + PART_SEPARATOR.length());

		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.updateFromPropertiesList(propertiesList);
		if (dataText.length() > 0) {
			char type = dataText.charAt(0);
			String value = dataText.substring(1);
			if (type == STRING_DATA) {
				msg.setData(ZalmeRioMessage.decode(value));
			} else if (type == OBJECT_DATA) {
				msg.setData(fromBase64(value));
			}
		}
		return msg;
	}

	protected static String toBase64(Object data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(data);
		out.close();
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	protected static Object fromBase64(String value) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(value.replaceAll("\\s", ""))));
		in.setObjectInputFilter(ObjectStreamFilter.FILTER);
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	/**
	 * Creates the xml form of the message in the given document.
	 */
	public static Element getMessageAsXml(ZalmeRioMessage msg, Document doc) throws IOException {
		if (msg == null || doc == null) {
			return null;
		}
		Element root = doc.createElement(MESSAGE_TAG);
		Properties prop = msg.getProperties();
		TreeSet keys = new TreeSet();
		Iterator it = prop.keySet().iterator();
		while (it.hasNext()) {
			keys.add(String.valueOf(it.next()));
		}
		it = keys.iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			Element e = doc.createElement(PROPERTY_TAG);
			e.setAttribute(NAME_ATT, key);
			e.setAttribute(VALUE_ATT, prop.getProperty(key));
			root.appendChild(e);
		}
		Object data = msg.getData();
		if (data != null) {
			Element e = doc.createElement(DATA_TAG);
			if (data instanceof String) {
				e.appendChild(doc.createTextNode((String) data));
			} else {
				e.setAttribute(TYPE_ATT, String.valueOf(OBJECT_DATA));
				e.appendChild(doc.createTextNode(toBase64(data)));
			}
			root.appendChild(e);
		}
		return root;
	}

	/**
	 * Reads a message from its xml form. A Property element without a value attribute takes its
	 * text as value.
	 */
	public static ZalmeRioMessage createMessageFromXml(Element elem) throws IOException, ClassNotFoundException {
		if (elem == null) {
			return null;
		}
		ZalmeRioMessage msg = new ZalmeRioMessage();
		NamedNodeMap atts = elem.getAttributes();
		for (int i = 0; atts != null && i < atts.getLength(); i++) {
			Node att = atts.item(i);
			msg.setProperty(att.getNodeName(), att.getNodeValue());
		}
		NodeList children = elem.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element e = (Element) node;
			if (PROPERTY_TAG.equals(e.getTagName())) {
				String name = e.getAttribute(NAME_ATT);
				String value = e.hasAttribute(VALUE_ATT) ? e.getAttribute(VALUE_ATT) : e.getTextContent().trim();
				if (name != null && name.length() > 0) {
					msg.setProperty(name, value);
				}
			} else if (DATA_TAG.equals(e.getTagName())) {
				msg.setData(String.valueOf(OBJECT_DATA).equals(e.getAttribute(TYPE_ATT)) ? fromBase64(e.getTextContent()) : e.getTextContent());
			}
		}
		return msg;
	}
}

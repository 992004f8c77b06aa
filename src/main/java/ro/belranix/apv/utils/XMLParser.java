/*
 * Parses an XML string into a DOM document and reads the text of a tag. A parse failure gives
 * null, and a missing tag gives an empty string.
 */
package ro.belranix.apv.utils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLParser {

	// Documentul DOM al textului xml; null daca textul nu se poate citi
	public Document getDomElement(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// Textul primului tag cu acest nume din element; "" daca lipseste
	public String getValue(Element item, String str) {
		NodeList n = item.getElementsByTagName(str);
		// The search covers all descendants, so a nested tag with the same name is returned if it
		// comes first in document order.
		return n.getLength() > 0 ? n.item(0).getTextContent() : "";
	}
}

package com.jalvatia;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML helpers for the server's answers.
 */
public class PBUtil {

	/**
	 * The parsed document, or null when the text does not parse.
	 */
	public static Document buildDocument(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			PBLog.e("PBUtil", "buildDocument: " + e.toString());
			return null;
		}
	}

	/**
	 * The trimmed text of the first node, or null when there is none.
	 */
	public static String getNodeTrimValue(NodeList nodeList) {
		if (nodeList == null || nodeList.getLength() == 0)
			return null;
		return nodeList.item(0).getTextContent().trim();
	}
}

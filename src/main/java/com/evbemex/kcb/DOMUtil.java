/*
 * Static helpers for the book XML: they parse a document from a file in an App directory or from
 * an app asset, read typed attributes with defaults, and pick locale-specific text. Both loaders
 * return null on failure, so callers must check for it. Each parse gets a fresh DocumentBuilder.
 */
package com.evbemex.kcb;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class DOMUtil {
	
	/**
	 * Callers can't recover from a parser configuration failure, so it is rethrown unchecked.
	 */
	private static DocumentBuilder builder() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			return dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException("Fatal Error", e);
		}
	}
	
	public static Document loadDoc(String dir, String filename) {
		File f = new File(App.dir(dir), filename);
		// A missing file and any read or parse error all return null; this loader drops errors
		// silently, while the asset loader prints them.
		if (f.exists()) {
			try {
				return builder().parse(f);
			} catch (IOException e) {
			} catch (SAXException e) {
			}
        }
		return null;
	}
	
	public static Document loadDoc(String assetFilename) {
		// try-with-resources closes the asset stream whether parsing succeeds or throws.
		try (InputStream in = App.assets().open(assetFilename)) {
			return builder().parse(in);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String attr(Element element, String name, String def) {
		return element.hasAttribute(name) ? element.getAttribute(name) : def;
	}
	
	public static int attr(Element element, String name, int def) {
		// A present but non-numeric attribute, including an empty one, throws
		// NumberFormatException instead of falling back to def.
		return element.hasAttribute(name) ? Integer.parseInt(element.getAttribute(name)) : def;
	}
	
	public static String localise(Element element, String itemName) {
		// Picks the first item whose locale equals language plus region in Android form, such as
		// "en-rGB", and stops there. Otherwise the last language-only match such as "en" wins. An
		// item with no locale attribute is used only while nothing has been picked yet.
		String lang = Locale.getDefault().getLanguage();
		String lc = lang + "-r" + Locale.getDefault().getCountry();
		NodeList items = element.getElementsByTagName(itemName);
		String s = "";
		for (int i = 0, n = items.getLength(); i < n; i++) {
			Element el = (Element)items.item(i);
			if (el.hasAttribute("locale")) {
				String loc = el.getAttribute("locale");
				if (loc.equalsIgnoreCase(lc)) {
					s = el.getTextContent();
					break;
				} else if (loc.equalsIgnoreCase(lang)) {
					s = el.getTextContent();
				}
			} else if (s == "") { // set the default if we leave the loop without finding our locale
				s = el.getTextContent();
			}
		}
		return s;
	}
	
	public static Boolean attr(Element element, String name, Boolean def) {
		// With def true, any value except "false" (in any case) reads as true; with def false,
		// only "true" does, so a missing attribute yields def.
		return def
				? !DOMUtil.attr(element, name, "true").equalsIgnoreCase("false")
				: DOMUtil.attr(element, name, "false").equalsIgnoreCase("true");
	}
}

/*
 * SAX handler that builds the tree as the parser walks the document. startElement pushes a new
 * dict or array onto stack and links it into its parent, characters collects text, and endElement
 * turns that text into a typed value added to the top container under the last key when it is a
 * dict. A root passed in is filled in place rather than replaced. parse resets stack and key
 * first, so one handler can read several files.
 */
package com.draritia.pppbase;

import androidx.core.util.AtomicFile;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads an Apple XML property list whose top level is a dict into root. Dicts become HashMaps,
 * arrays ArrayLists, integers Integers (Longs when too large), reals Doubles, true and false
 * Booleans, and strings, dates and any other values Strings.
 */
public class PropertyListHandler extends DefaultHandler {
	HashMap<String, Object> root;
	private final ArrayList<Object> stack = new ArrayList<>();
	private final StringBuilder text = new StringBuilder();
	private String key;

	PropertyListHandler(HashMap<String, Object> root) {
		this.root = root;
	}

	boolean parse(File file) {
		try (InputStream in = new FileInputStream(file)) {
			return parse(in);
		} catch (Exception e) {
			Util.log("Unable to read " + file + ": " + e);
			return false;
		}
	}

	boolean parse(AtomicFile file) {
		try (InputStream in = file.openRead()) {
			return parse(in);
		} catch (Exception e) {
			Util.log("Unable to read " + file.getBaseFile() + ": " + e);
			return false;
		}
	}

	private boolean parse(InputStream in) throws Exception {
		stack.clear();
		key = null;
		SAXParserFactory.newInstance().newSAXParser().parse(in, this);
		// False when the document had no top-level dict and no root was given.
		return root != null;
	}

	// The plist DTD is never fetched.
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}

	@Override
	@SuppressWarnings("unchecked")
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Clearing here drops whitespace between tags so it doesn't run into the next value.
		text.setLength(0);
		if (qName.equals("dict") || qName.equals("array")) {
			Object container = qName.equals("dict") ? new HashMap<String, Object>() : new ArrayList<Object>();
			// Only an outermost dict becomes, or merges into, root; an outermost array is pushed
			// but attached nowhere, because add ignores an empty stack.
			if (stack.isEmpty() && qName.equals("dict")) {
				if (root == null)
					root = (HashMap<String, Object>) container;
				else
					container = root;
			} else
				add(container);
			stack.add(container);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String s = text.toString();
		switch (qName) {
			case "plist": break;
			case "dict":
			case "array": stack.remove(stack.size() - 1); break;
			case "key": key = s; break;
			case "integer":
				long v = Long.parseLong(s.trim());
				// Example: 5 equals its int cast and is stored as an Integer; 4294967295 casts to
				// -1, differs, and is stored as a Long.
				add(v == (int) v ? (Object) (int) v : (Object) v);
				break;
			case "real": add(Double.parseDouble(s.trim())); break;
			case "true": add(true); break;
			case "false": add(false); break;
			default: add(s);
		}
		text.setLength(0);
	}

	@SuppressWarnings("unchecked")
	private void add(Object value) {
		if (stack.isEmpty())
			return;
		Object top = stack.get(stack.size() - 1);
		// A dict entry is stored under the most recent key value.
		if (top instanceof HashMap)
			((HashMap<String, Object>) top).put(key, value);
		else
			((ArrayList<Object>) top).add(value);
	}
}

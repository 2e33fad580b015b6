/*
 * Serializes a tree of maps, lists and scalars into plist XML text. write emits the header and
 * root, value recurses with one tab of indent per level, and escape guards text. I/O and runtime
 * errors are logged and swallowed, so the caller gets no sign of a failure.
 */
package com.draritia.pppbase;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes an Apple XML property list that PropertyListHandler reads back. The stream is flushed,
 * not closed, so an AtomicFile can still finish it.
 */
final class PlistWriter {
	private PlistWriter() {}

	static void write(HashMap<String, Object> map, OutputStream out) {
		try {
			Writer w = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">\n");
			value(w, map, "");
			w.write("</plist>\n");
			// Flushing pushes the buffered text into out; without it the BufferedWriter could keep
			// the tail of the document.
			w.flush();
		} catch (IOException | RuntimeException e) {
			Util.logException(e);
		}
	}

	// Null values, and dict keys holding them, are left out.
	private static void value(Writer w, Object o, String indent) throws IOException {
		if (o instanceof MapSerializable)
			o = ((MapSerializable) o).toMap();
		// The order matters: a MapSerializable is first replaced by its map, then Map and List
		// recurse. Boolean is tested before Number, integral boxes become integer and other
		// Numbers such as Double become real, and anything else is written as escaped text.
		if (o instanceof Map) {
			w.write(indent + "<dict>\n");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				if (e.getValue() != null) {
					// Keys go through String.valueOf, so a key of any type becomes a string key.
					w.write(indent + "\t<key>" + escape(String.valueOf(e.getKey())) + "</key>\n");
					value(w, e.getValue(), indent + "\t");
				}
			w.write(indent + "</dict>\n");
		} else if (o instanceof List) {
			w.write(indent + "<array>\n");
			for (Object item : (List<?>) o)
				if (item != null)
					value(w, item, indent + "\t");
			w.write(indent + "</array>\n");
		} else if (o instanceof Boolean)
			w.write(indent + ((Boolean) o ? "<true/>\n" : "<false/>\n"));
		else if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte)
			w.write(indent + "<integer>" + o + "</integer>\n");
		else if (o instanceof Number)
			w.write(indent + "<real>" + o + "</real>\n");
		else
			w.write(indent + "<string>" + escape(String.valueOf(o)) + "</string>\n");
	}

	private static String escape(String s) {
		// The ampersand is replaced first so the entities added for the angle brackets aren't
		// escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

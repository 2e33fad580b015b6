package com.draritia.pppbase;

import androidx.core.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The user's data for one set (notes, favorites), kept in custom.dat as this serialized object.
 */
public class ProtocolIndex implements Serializable {
	/**
	 * Keep this value fixed, or saved custom.dat files can no longer be read.
	 */
	private static final long serialVersionUID = 1113792334609996300L;

	/**
	 * Keys are uids of protocols or groups in the set's contents. The constructor drops any key
	 * the contents no longer hold.
	 */
	HashMap<Integer, String> notes = new HashMap<>();
	ArrayList<Integer> favorites = new ArrayList<>();
	String address = "";
	String restrictedMd5;

	/**
	 * Reads the saved data when the file exists; an unreadable file is logged and ignored. Notes
	 * and favorites whose uid the contents no longer hold are dropped.
	 */
	ProtocolIndex(File file, ProtocolContents contents) {
		if (file.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				// If reading fails, the defaults stay: empty notes and favorites, an empty address
				// and a null restrictedMd5.
				ProtocolIndex saved = (ProtocolIndex) in.readObject();
				notes = saved.notes;
				favorites = saved.favorites;
				address = saved.address;
				restrictedMd5 = saved.restrictedMd5;
			} catch (IOException | ClassNotFoundException e) {
				Util.logException(e);
			}
		}
		// A uid is kept when either protocols or groups holds it. This pruning also runs when
		// nothing was read, which is harmless on empty collections.
		notes.keySet().removeIf(uid -> !contents.protocols.containsKey(uid) && !contents.groups.containsKey(uid));
		favorites.removeIf(uid -> !contents.protocols.containsKey(uid) && !contents.groups.containsKey(uid));
	}

	void save(File file) {
		// AtomicFile keeps the previous custom.dat until finishWrite, so a failed write leaves the
		// last good copy readable.
		AtomicFile atom = new AtomicFile(file);
		FileOutputStream fos = null;
		try {
			fos = atom.startWrite();
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(this);
			// ObjectOutputStream buffers its data, so it must be flushed before finishWrite closes
			// the underlying stream.
			oos.flush();
			atom.finishWrite(fos);
		} catch (IOException e) {
			Util.logException(e);
			atom.failWrite(fos);
		}
	}
}

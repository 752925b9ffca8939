/*
 * Holds a fixed number of string settings, one per RMS record with ids 1 to n. open closes any
 * previous store, then either reads the existing records into a Vector or fills a new store with
 * "-1" entries. setSettings writes a Vector back and then closes the store, so open must be called
 * again before further reads or writes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class SettingsStore {
	private RecordStore store;

	private byte[] buffer;

	private String storeName;

	private int recordCount;

	private String value;

	private int index;

	private Vector settings;

	private String defaultValue = "-1"; // default value for all the records

	public final void open(String recordName, int numOfRecords)
			throws Exception {
		close();

		recordCount = numOfRecords;
		storeName = recordName;
		settings = null;
		// getSettings appends to this Vector without clearing it, so each call after open adds
		// another full set of entries.
		settings = new Vector(recordCount);

		try {
			store = RecordStore.openRecordStore(storeName, true);

			if (store.getNumRecords() > 0) {
				getSettings();
			} else {
				initRecords();
			}

		} catch (Exception e) {
			throw new Exception(new StringBuffer().append(storeName)
					.append("::open::").append(e).toString());
		}
	}

	public final void close() {
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Exception->Close RecordStore");
		}

	}

	public final Vector getSettings() {
		try {
			for (index = 0; index < recordCount; index++) {
				// Assumes the records hold consecutive ids starting at 1, as initRecords creates
				// them on a fresh store.
				ByteArrayInputStream bais = new ByteArrayInputStream(
						store.getRecord(index + 1));

				DataInputStream dis = new DataInputStream(bais);
				value = dis.readUTF();

				settings.addElement(value);

			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("::GetSettings::")
					.append(e).toString());
		}
		return settings;
	}

	private void initRecords() {
		try {
			buffer = defaultValue.getBytes();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			DataOutputStream dos = new DataOutputStream(baos);

			for (index = 0; index < recordCount; index++) {
				// The stream is never reset, so record k holds k copies of the string; readUTF
				// reads only the first copy, so every record still yields "-1".
				dos.writeUTF(defaultValue);
				buffer = baos.toByteArray();
				store.addRecord(buffer, 0, buffer.length);
			}
		} catch (Exception e) {

			System.out.println(new StringBuffer().append("::addSettings::")
					.append(e).toString());

		}
	}

	public final void setSettings(Vector values)
	{
		try {
			for (index = 0; index < recordCount; index++) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				DataOutputStream dos = new DataOutputStream(baos);
				// values must hold at least recordCount Strings; a shorter Vector throws, the
				// exception is caught, and the writes stop partway through.
				value = (String) values.elementAt(index);

				dos.writeUTF(value);

				buffer = baos.toByteArray();

				store.setRecord(index + 1, buffer, 0, buffer.length);

			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("::SetSettings::")
					.append(e).toString());
		}
		close();
	}
}

/*
 * Keeps a license state (a random seed, a verified flag and a launch count) in one record of the
 * RMS store "IQL0006", so it survives restarts. load parses that record into the static fields,
 * and save writes the fields back, first generating a seed if none is set. isInvalid triggers a
 * load, and getSeed triggers a save while the seed is unset. verify compares an answer with a
 * number derived from the seed and saves only on a match.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Random;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class LicenseState {
	public static int recordId;

	/**
	 * -1 means unset for both fields; verified becomes 1 only through a matching verify.
	 */
	private static int verified, seed;

	private static int launches;

	private static RecordStore store;

	private static RecordEnumeration enumeration;

	static {
		recordId = -1;
		verified = -1;
		seed = -1;
		launches = 0;
		store = null;
		enumeration = null;
	}

	public static boolean isInvalid() {
		load();
		return verified == -1;
	}

	public static String getSeed() {
		if (seed == -1)
			save();

		return Integer.toString(seed);
	}

	private static void generateSeed() {
		final Random random;
		seed = Math.abs(1 + (random = new Random(System.currentTimeMillis()))
				.nextInt());
	}

	// Stored as a single UTF record: "seed;verified;launches;"
	private static void save() {
		if (seed == -1)
			generateSeed();

		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;

		final String data = new StringBuffer().append(seed).append(";")
				.append(verified).append(";").append(launches).append(";")
				.toString();

		try {
			store = RecordStore.openRecordStore("IQL0006", true);

			baos = new ByteArrayOutputStream();

			dos = new DataOutputStream(baos);

			dos.writeUTF(data);

			byte temp[] = baos.toByteArray();

			try {
				enumeration = store.enumerateRecords(null, null, false);
				// On an empty store nextRecordId throws, which leaves recordId at -1, so the data
				// is added as a new record instead of overwriting one.
				recordId = enumeration.nextRecordId();
			} catch (Exception e) {
				recordId = -1;
			}

			if (recordId == -1)
				store.addRecord(temp, 0, temp.length);
			else
				store.setRecord(recordId, temp, 0, temp.length);

			store.closeRecordStore();

		} catch (Exception e) {
		}

	}

	private static void load() {
		String data;
		boolean _flag = false;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;

		try {
			store = RecordStore.openRecordStore("IQL0006", true);

			// More than one record counts as a bad state: the store is deleted and rewritten from
			// the fields currently in memory.
			if (store.getNumRecords() > 1) {
				RecordStore.deleteRecordStore("IQL0006");
				save();
				return;
			}

			enumeration = store.enumerateRecords(null, null, false);
			recordId = enumeration.nextRecordId();

			bais = new ByteArrayInputStream(store.getRecord(recordId));

			dis = new DataInputStream(bais);

			String s = null;

			try {
				data = dis.readUTF();
				_flag = true;
			} catch (EOFException e) {
				data = s;
				store.closeRecordStore();
			}

			if (_flag) {
				int temp = 0;

				final int i;
				// Splits the record on semicolons, e.g. "1000;1;0;" gives seed 1000, verified 1
				// and launches 0.
				String s1 = data.substring(temp, i = data.indexOf(";"));

				temp = i + 1;
				final int j;
				String s2 = data.substring(temp,
						j = data.indexOf(";", temp));
				temp = j + 1;
				String s3 = data.substring(temp, data.indexOf(";", temp));

				{
					seed = Integer.parseInt(s1);
					verified = Integer.parseInt(s2);
					launches = Integer.parseInt(s3);
				}

			}

		} catch (Exception e) {
			// Any read or parse failure, including a store with no records, rewrites the record
			// from the current fields.
			save();
		}

	}

	public static void verify(String answer) {
		// The expected answer is derived from the stored seed
		int calculatedAnswer = (seed >> 4) - (seed >> 6) + (seed >> 8);
		if (Integer.toString(calculatedAnswer).compareTo(answer) == 0) {
			verified = 1;
			save();
		} else
			verified = -1;
	}
}

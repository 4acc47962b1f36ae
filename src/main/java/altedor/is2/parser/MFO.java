package altedor.is2.parser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Symbol tables of the parser: for each type (e.g. "WORD", "POS", "REL", "TYPE") a map from value to
 * a dense id counted from 0. The tables are global, so every MFO shares them.
 */
public final class MFO {

	private static final HashMap<String, HashMap<String, Integer>> featureSet = new HashMap<>();
	private static final HashMap<String, Integer> featureCounter = new HashMap<>();

	/** The id of value under type; an unseen value gets the next id of its type. */
	public int register(String type, String value) {
		HashMap<String, Integer> values = featureSet.get(type);
		if (values == null) {
			values = new HashMap<>();
			featureSet.put(type, values);
			featureCounter.put(type, 0);
		}
		Integer id = values.get(value);
		if (id == null) {
			id = featureCounter.get(type);
			values.put(value, id);
			featureCounter.put(type, id + 1);
		}
		return id;
	}

	/** The id of value under type, or -1 if it was never registered. */
	public int getValue(String type, String value) {
		HashMap<String, Integer> values = featureSet.get(type);
		if (values == null) return -1;
		Integer id = values.get(value);
		return id == null ? -1 : id;
	}

	/** The number of values of each type. */
	public HashMap<String, Integer> getFeatureCounter() {
		return featureCounter;
	}

	/** For each type, the map from value to id. */
	public static HashMap<String, HashMap<String, Integer>> getFeatureSet() {
		return featureSet;
	}

	/** Writes all tables; read restores exactly them. */
	public void writeData(DataOutputStream dos) throws IOException {
		dos.writeInt(featureSet.size());
		for (Map.Entry<String, HashMap<String, Integer>> t : featureSet.entrySet()) {
			dos.writeUTF(t.getKey());
			dos.writeInt(featureCounter.get(t.getKey()));
			dos.writeInt(t.getValue().size());
			for (Map.Entry<String, Integer> v : t.getValue().entrySet()) {
				dos.writeUTF(v.getKey());
				dos.writeInt(v.getValue());
			}
		}
	}

	/** Replaces all tables by those written by writeData. */
	public void read(DataInputStream dis) throws IOException {
		featureSet.clear();
		featureCounter.clear();
		int types = dis.readInt();
		for (int t = 0; t < types; t++) {
			String type = dis.readUTF();
			featureCounter.put(type, dis.readInt());
			HashMap<String, Integer> values = new HashMap<>();
			int n = dis.readInt();
			for (int i = 0; i < n; i++) {
				String value = dis.readUTF();
				values.put(value, dis.readInt());
			}
			featureSet.put(type, values);
		}
	}
}

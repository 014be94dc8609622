/*
 * Clusters labelled items hierarchically from a distance matrix and writes the resulting tree as
 * JSON. The constructor copies distances and labels into a DistanceMatrix, clusters them and keeps
 * the single root. toJson then walks the tree through appendClusterNodes, which writes into one
 * shared JsonBuffer whose nextId counter numbers the nodes in visit order. The no-argument
 * constructor leaves root null, so toJson needs the other constructor to have run first.
 */
package org.obvobex.hook;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;

import cern.colt.matrix.DoubleMatrix2D;

import org.json.JSONException;
import org.json.JSONObject;

public class ClusterJsonBuilder {
	DistanceMatrix distances;
	Cluster root;

	public ClusterJsonBuilder() {

	}

	public ClusterJsonBuilder(DoubleMatrix2D m, String[] labels) {

		int rows = labels.length;

		distances = new DistanceMatrix(rows);

		// Only entries above the diagonal are read; the diagonal and the lower triangle of m are
		// ignored.
		for (int i = 0; i < rows; i++) {
			for (int j = i + 1; j < rows; j++) {
				double d = m.get(i, j);
				distances.setDistance(i, j, d);
			}
		}

		for (int i = 0; i < rows; i++) {
			distances.setLabel(i, labels[i]);
		}

		Clusterer clust = new HierarchicalClusterer();

		// An infinite threshold is passed, and any result other than exactly one root cluster is
		// rejected below.
		Cluster[] c = clust.cluster(distances, Double.POSITIVE_INFINITY);
		if (c.length != 1)
			throw new IllegalArgumentException("Could not completely cluster.");
		root = c[0];
	}

	private void appendClusterNodes(Object parent, JsonBuffer json,
			String parentLabel) {
		// Recursion only descends into TreeCluster children, and every other child is cast to
		// LeafCluster, so the tree may hold no third kind of cluster.
		TreeCluster node = (TreeCluster) parent;
		Cluster[] children = node.getChildren();
		int l = children.length;
		for (int i = 0; i < l; i++) {
			Cluster n = children[i];

			if (n instanceof TreeCluster) {
				String.valueOf(n.getId());
				// Every child after the first is prefixed with a comma, which keeps the children
				// array valid.
				if (i > 0) {
					json.buffer.append(",{");
				} else {
					json.buffer.append("{");
				}
				// Keys here are unquoted, which the JSONObject parser used in toJson accepts.
				json.buffer.append("id:\"" + json.nextId + "\",");
				json.buffer.append("name:\".\",");
				json.buffer.append("children:[");
				json.nextId++;
				appendClusterNodes(n, json, parentLabel);
				json.buffer.append("]}");
			} else {
				String key = ((LeafCluster) n).getElement().toString();
				if (i > 0) {
					json.buffer.append(",{");
				} else {
					json.buffer.append("{");
				}

				// the key holds label, batch and location separated by tabs
				StringTokenizer st = new StringTokenizer(key, "\t");
				// The key needs at least three tab-separated tokens, or StringTokenizer throws
				// NoSuchElementException.
				String label = st.nextToken();
				String batch = st.nextToken();
				String location = st.nextToken();

				String colorLabel = "";
				String colorBatch = "";

				// colors are derived from three bytes of the MD5 hash, two hex digits each
				try {
					// Each color is six uppercase hex digits taken from digest bytes 6, 3 and 12,
					// so equal texts always get equal colors; if MD5 is unavailable, both colors
					// stay empty.
					MessageDigest digest = MessageDigest.getInstance("MD5");
					digest.reset();
					digest.update(label.getBytes());
					final byte[] resultByte0 = digest.digest();
					StringBuffer sb0 = new StringBuffer();
					sb0.append(String.format("%02x", 0xFF & resultByte0[6]));
					sb0.append(String.format("%02x", 0xFF & resultByte0[3]));
					sb0.append(String.format("%02x", 0xFF & resultByte0[12]));
					colorLabel = sb0.toString();
					colorLabel = colorLabel.toUpperCase();
					digest.reset();
					digest.update(batch.getBytes());
					final byte[] resultByte1 = digest.digest();
					StringBuffer sb1 = new StringBuffer();
					sb1.append(String.format("%02x", 0xFF & resultByte1[6]));
					sb1.append(String.format("%02x", 0xFF & resultByte1[3]));
					sb1.append(String.format("%02x", 0xFF & resultByte1[12]));
					colorBatch = sb1.toString();
					colorBatch = colorBatch.toUpperCase();
				} catch (NoSuchAlgorithmException e) {
				}

				json.buffer.append("id:\"" + json.nextId + "\"");
				json.buffer.append(",name:\"" + "" + "\"");
				json.buffer.append(",\"children\":[]");

				json.buffer.append(",\"data\":{\"label\":" + JSONObject.quote(label) + ","
						+ "\"colorLabel\":\"" + colorLabel + "\","
						+ "\"batch\":" + JSONObject.quote(batch) + "," + "\"colorBatch\":\""
						+ colorBatch + "\"," + "\"location\":" + JSONObject.quote(location)
						+ "}");

				json.buffer.append("}");

				json.nextId++;
				continue;
			}
		}
	}

	public JSONObject toJson() {
		JsonBuffer json = new JsonBuffer();
		Cluster n = root;
		String label = n.getId() + "";
		label = null;
		// The root takes id 0 from the fresh buffer, so a root with two leaf children yields ids
		// 0, 1 and 2.
		json.buffer.append("{id:\"" + json.nextId + "\",");
		json.buffer.append("name:\"root\",");
		json.buffer.append("children:[");

		json.nextId++;
		appendClusterNodes(n, json, label);
		json.buffer.append("]}");

		JSONObject jsonObject = null;
		try {
			// On a parse failure an IllegalStateException is thrown.
			jsonObject = new JSONObject(json.buffer.toString());
		} catch (JSONException e) {
			throw new IllegalStateException("Could not build cluster JSON.", e);
		}
		return jsonObject;

	}
}

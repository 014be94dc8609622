/*
 * STAND-IN, not part of the program: a small local replacement for the two shift-prediction web
 * services that SD.spinusPred1H and SD.nmrShiftDBPred13C post a molfile to (their public
 * addresses may be gone, and no run or test may call them). It listens on the loopback address
 * only and computes crude shifts from the posted V2000 molfile with a few additive increments:
 *   /service/predictor          field "molfile" -> 1H table, one tab-separated line per
 *                                hydrogen: number, number of the atom bearing it, shift, 1, then
 *                                (partner, bonds, J) per vicinal hydrogen, numbers from 1 (implicit
 *                                hydrogens numbered after the molfile's atoms)
 *   /portal/js_pane/P-Predict   file part "Datei" -> HTML page, one "tableid" row per carbon with
 *                                the atom number and the 13C shift
 * A post without a molecule is answered with status 400 and a one-line reason.
 * Start: java -cp <test-classes> org.obvobex.stubs.ShiftPredictionService [port], then run the
 * program with the two -D settings it prints.
 */
package org.obvobex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ShiftPredictionService {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.out.println("-Dobvobex.predictor1H=" + base + "/service/predictor");
		System.out.println("-Dobvobex.predictor13C=" + base + "/portal/js_pane/P-Predict");
	}

	/** Starts the service on the loopback address; port 0 takes a free port. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/service/predictor", new Answer("molfile", true));
		server.createContext("/portal/js_pane/P-Predict", new Answer("Datei", false));
		server.start();
		return server;
	}

	private static final class Answer implements HttpHandler {
		private final String field;
		private final boolean proton;

		Answer(String field, boolean proton) {
			this.field = field;
			this.proton = proton;
		}

		public void handle(HttpExchange exchange) throws IOException {
			int status = 200;
			String text;
			try {
				String molfile = form(exchange).get(field);
				if (molfile == null) {
					throw new IllegalArgumentException("no field " + field + " posted");
				}
				Molecule mol = new Molecule(molfile);
				text = proton ? mol.protonTable() : mol.carbonPage();
			} catch (RuntimeException e) {
				status = 400;
				text = "cannot predict: " + e.getMessage() + "\n";
			}
			byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", proton ? "text/plain; charset=UTF-8" : "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(status, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	/** The fields of a url-encoded or multipart form. */
	static Map<String, String> form(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] chunk = new byte[8192];
		for (int n; (n = in.read(chunk)) > 0;) {
			buffer.write(chunk, 0, n);
		}
		String body = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> fields = new HashMap<String, String>();
		if (type != null && type.startsWith("multipart/form-data")) {
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
			for (String part : body.split(Pattern.quote(boundary))) {
				int head = part.indexOf("\r\n\r\n");
				int name = part.indexOf("name=\"");
				if (head < 0 || name < 0 || name > head) {
					continue;
				}
				String value = part.substring(head + 4);
				if (value.endsWith("\r\n")) {
					value = value.substring(0, value.length() - 2);
				}
				fields.put(part.substring(name + 6, part.indexOf('"', name + 6)), value);
			}
		} else {
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return fields;
	}

	/** Atoms and bonds of a V2000 molfile, with the additive shift rules. */
	static final class Molecule {
		final String[] symbols;
		/** per atom: neighbours as {atom, bond order}, order 4 = aromatic */
		final List<List<int[]>> bonds = new ArrayList<List<int[]>>();

		Molecule(String molfile) {
			String[] lines = molfile.split("\r?\n");
			if (lines.length < 4 || lines[3].trim().isEmpty()) {
				throw new IllegalArgumentException("the molfile holds no molecule");
			}
			int atoms = Integer.parseInt(lines[3].substring(0, 3).trim());
			int bondCount = Integer.parseInt(lines[3].substring(3, 6).trim());
			if (atoms == 0) {
				throw new IllegalArgumentException("the molfile holds no molecule");
			}
			symbols = new String[atoms];
			for (int i = 0; i < atoms; i++) {
				symbols[i] = lines[4 + i].trim().split("\\s+")[3];
				bonds.add(new ArrayList<int[]>());
			}
			for (int i = 0; i < bondCount; i++) {
				String line = lines[4 + atoms + i];
				int a = Integer.parseInt(line.substring(0, 3).trim()) - 1;
				int b = Integer.parseInt(line.substring(3, 6).trim()) - 1;
				int order = Integer.parseInt(line.substring(6, 9).trim());
				bonds.get(a).add(new int[] { b, order });
				bonds.get(b).add(new int[] { a, order });
			}
		}

		int implicitHydrogens(int atom) {
			String s = symbols[atom];
			int valence = s.equals("C") ? 4 : s.equals("N") ? 3 : s.equals("O") || s.equals("S") ? 2 : 0;
			double used = 0;
			for (int[] n : bonds.get(atom)) {
				used += n[1] == 4 ? 1.5 : n[1];
			}
			return Math.max(0, valence - (int) used);
		}

		boolean has(int atom, String symbol, int order) {
			for (int[] n : bonds.get(atom)) {
				if (symbols[n[0]].equals(symbol) && n[1] == order) {
					return true;
				}
			}
			return false;
		}

		/** 1H shift of the hydrogens on a heavy atom */
		double protonShift(int atom) {
			boolean acyl = false, aromatic = false;
			for (int[] n : bonds.get(atom)) {
				acyl |= symbols[n[0]].equals("C") && has(n[0], "O", 2);
				aromatic |= symbols[n[0]].equals("C") && has(n[0], "C", 4);
			}
			if (symbols[atom].equals("O")) {
				return acyl ? 11.0 : aromatic ? 5.0 : 2.0;
			}
			if (symbols[atom].equals("N")) {
				return acyl ? 6.0 : 1.5;
			}
			if (!symbols[atom].equals("C")) {
				return 2.0;
			}
			if (has(atom, "O", 2)) {
				return 9.7;
			}
			if (has(atom, "C", 4)) {
				return 7.26;
			}
			if (has(atom, "C", 2)) {
				return 5.25;
			}
			int hydrogens = implicitHydrogens(atom);
			for (int[] n : bonds.get(atom)) {
				hydrogens += symbols[n[0]].equals("H") ? 1 : 0;
			}
			double shift = new double[] { 1.5, 1.5, 1.37, 0.86, 0.23 }[Math.min(hydrogens, 4)];
			for (int[] n : bonds.get(atom)) {
				String s = symbols[n[0]];
				if (s.equals("C")) {
					shift += has(n[0], "O", 2) ? 1.2 : has(n[0], "C", 4) ? 1.4 : has(n[0], "C", 2) ? 0.8 : 0;
				} else if (!s.equals("H")) {
					shift += increment(s, new String[] { "O", "N", "F", "Cl", "Br", "I", "S" }, new double[] { 2.3, 1.5, 3.4, 2.2, 2.1, 1.9, 1.6 }, 1.0);
				}
			}
			return shift;
		}

		/** 13C shift of a carbon: sp2/sp by type, sp3 by alpha, beta and gamma increments */
		double carbonShift(int atom) {
			if (has(atom, "O", 2)) {
				return has(atom, "O", 1) || has(atom, "N", 1) ? 172.0 : 200.0;
			}
			if (has(atom, "C", 4)) {
				return 128.5;
			}
			if (has(atom, "C", 2)) {
				return 123.3;
			}
			if (has(atom, "C", 3)) {
				return 75.0;
			}
			String[] elements = { "C", "O", "N", "Cl", "Br" };
			double[][] increments = { { 9.1, 49.0, 28.3, 31.0, 20.0 }, { 9.4, 10.1, 11.3, 10.0, 10.6 }, { -2.5, -6.2, -5.1, -5.1, -3.8 } };
			double[] others = { 10.0, 9.0, -3.0 };
			// heavy atoms by their distance in bonds (1 to 3) from this carbon
			int[] distance = new int[symbols.length];
			distance[atom] = -1;
			List<Integer> front = new ArrayList<Integer>();
			front.add(atom);
			double shift = -2.3;
			for (int d = 1; d <= 3; d++) {
				List<Integer> next = new ArrayList<Integer>();
				for (int a : front) {
					for (int[] n : bonds.get(a)) {
						if (distance[n[0]] == 0 && !symbols[n[0]].equals("H")) {
							distance[n[0]] = d;
							next.add(n[0]);
							shift += increment(symbols[n[0]], elements, increments[d - 1], others[d - 1]);
						}
					}
				}
				front = next;
			}
			return shift;
		}

		static double increment(String symbol, String[] elements, double[] values, double other) {
			for (int i = 0; i < elements.length; i++) {
				if (elements[i].equals(symbol)) {
					return values[i];
				}
			}
			return other;
		}

		String protonTable() {
			// hydrogen numbers per heavy atom: explicit ones keep theirs, implicit ones follow
			List<List<Integer>> hydrogens = new ArrayList<List<Integer>>();
			int number = symbols.length;
			for (int i = 0; i < symbols.length; i++) {
				List<Integer> list = new ArrayList<Integer>();
				if (!symbols[i].equals("H")) {
					for (int[] n : bonds.get(i)) {
						if (symbols[n[0]].equals("H")) {
							list.add(n[0] + 1);
						}
					}
					for (int h = implicitHydrogens(i); h > 0; h--) {
						list.add(++number);
					}
				}
				hydrogens.add(list);
			}
			String[] lines = new String[number + 1];
			for (int i = 0; i < symbols.length; i++) {
				for (int h : hydrogens.get(i)) {
					String line = h + "\t" + (i + 1) + "\t" + String.format(Locale.ROOT, "%.2f", protonShift(i)) + "\t1";
					if (symbols[i].equals("C")) {
						for (int[] n : bonds.get(i)) {
							if (symbols[n[0]].equals("C")) {
								for (int partner : hydrogens.get(n[0])) {
									line += "\t" + partner + "\t3\t7.0";
								}
							}
						}
					}
					lines[h] = line;
				}
			}
			String table = "";
			for (String line : lines) {
				if (line != null) {
					table += line + "\n";
				}
			}
			return table;
		}

		String carbonPage() {
			String page = "<html><body><table>\n";
			for (int i = 0; i < symbols.length; i++) {
				if (symbols[i].equals("C")) {
					// the reader takes the cell texts 6 and 10 characters after each "<td"
					page += "<tr id=\"tableid" + (i + 1) + "\"><td>  " + (i + 1) + "</td><td>      "
							+ String.format(Locale.ROOT, "%.1f", carbonShift(i)) + "</td></tr>\n";
				}
			}
			return page + "</table></body></html>\n";
		}
	}
}

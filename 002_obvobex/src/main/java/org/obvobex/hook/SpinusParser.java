package org.obvobex.hook;

import java.util.Vector;

import org.obvobex.hook.nemo.nmr.Nucleus;
import org.obvobex.hook.nemo.signal.J;
import org.obvobex.hook.nemo.signal.NMRSignal1D;

/**
 * Reads the tab-separated table of the 1H shift predictor into one signal per line: hydrogen
 * number, number of the atom bearing it, shift, count, then three columns per coupling (partner,
 * a column not read, J in Hz). The numbers count from 1, as in the molfile, and become atom IDs
 * counted from 0, as for the 13C prediction. When the count column is empty (the table
 * SpectrumSimulator writes, with the count in the sixth column) the couplings start at the
 * seventh column.
 */
public final class SpinusParser {

	public static NMRSignal1D[] parse(String table) {
		Vector<NMRSignal1D> signals = new Vector<NMRSignal1D>();
		for (String line : table.split("[\r\n]+")) {
			String[] cols = line.split("[\t]", -1);
			if (cols.length <= 3) {
				continue;
			}
			NMRSignal1D signal = new NMRSignal1D(Double.parseDouble(cols[2]), Nucleus.NUC_1H, 4e8, "PPM");
			signal.addAtomID(Integer.parseInt(cols[0]) - 1 + "");
			Vector<J> couplings = new Vector<J>();
			for (int i = cols[3].isEmpty() ? 6 : 4; i < cols.length - 2; i += 3) {
				couplings.add(new J(Double.parseDouble(cols[i + 2]), Integer.parseInt(cols[i]) - 1 + ""));
			}
			signal.setJ(couplings);
			signals.add(signal);
		}
		return signals.toArray(new NMRSignal1D[signals.size()]);
	}
}

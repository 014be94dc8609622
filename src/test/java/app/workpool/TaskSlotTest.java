package app.workpool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;
import net.iharder.Base64;

public class TaskSlotTest {

	/** "1,2.5,-3" (trailing .0 stripped), gzipped and Base64-encoded, and read back. */
	@Test
	public void encodesDoublesAsGzippedBase64() throws Exception {
		String s = TaskSlot.encodeDoubles(new double[] { 1, 2.5, -3 });
		assertEquals("1,2.5,-3", new String(Base64.decode(s)));
		assertArrayEquals(new double[] { 1, 2.5, -3 }, TaskSlot.decodeDoubles(s), 0);
	}

	/** Links 0-3 and 1-4 and the lone 2 give three clusters, one row each with 1 at its members. */
	@Test
	public void clusterLinkageFindsConnectedRows() {
		DoubleMatrix2D m = DoubleFactory2D.sparse.make(5, 5);
		m.set(0, 3, 1);
		m.set(3, 0, 1);
		m.set(1, 4, 1);
		m.set(4, 1, 1);
		double[][] c = TaskSlot.clusterLinkage(m).toArray();
		assertArrayEquals(new double[][] { { 1, 0, 0, 1, 0 }, { 0, 1, 0, 0, 1 }, { 0, 0, 1, 0, 0 } }, c);
	}
}

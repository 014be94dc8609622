package org.obvobex.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SafePathsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void onlyFilesInsideTheHashedFolderAreResolved() throws Exception {
		File data = tmp.newFolder("data");
		File other = tmp.newFolder("other");
		new File(data, "a.jdx").createNewFile();
		new File(other, "b.jdx").createNewFile();
		String hash = SafePaths.saltedPathHash(data.getPath());

		assertEquals(new File(data, "a.jdx").getCanonicalPath(), SafePaths.resolveSafePath(data.getPath(), hash, "a.jdx"));
		assertNull(SafePaths.resolveSafePath(data.getPath(), hash, "../other/b.jdx"));
		assertNull(SafePaths.resolveSafePath(other.getPath(), hash, "b.jdx"));
		assertNull(SafePaths.resolveSafePath(data.getPath(), "0", "a.jdx"));
	}
}

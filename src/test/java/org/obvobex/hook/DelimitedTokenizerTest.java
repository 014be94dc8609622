package org.obvobex.hook;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DelimitedTokenizerTest {

	/** Cuts at commas, skips the blanks after each comma, and a trailing comma adds no token. */
	@Test
	public void cutsAtDelimitersAndSkipsFollowingBlanks() {
		DelimitedTokenizer t = new DelimitedTokenizer("1.5, 2,\t 3,x y,");
		List<String> tokens = new ArrayList<String>();
		while (t.hasMore()) {
			tokens.add(t.nextToken());
		}
		assertEquals("[1.5, 2, 3, x y]", tokens.toString());
		assertEquals("", t.nextToken());
	}
}

/*
 * Tests Session parameters. Putting a name again replaces its value. getParametersText joins
 * name=value pairs with ~ in insertion order. Arrays round-trip unchanged. Values containing = or
 * ~ are refused with "INVALID INPUT".
 */
package pyro.common.ussd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SessionTest {

	@Test
	public void parametersArePutReplacedAndReadBack() throws Exception {
		Session s = new Session("1");
		s.putParameter("username", "bob");
		s.putParameter("name", "al");
		s.putParameter("name", "jo");
		assertEquals("jo", s.getParameter("name"));
		assertEquals("bob", s.getParameter("username"));
		// The replaced name keeps its original place after username.
		assertEquals("username=bob~name=jo", s.getParametersText());

		s.putParameter_Array("items", new String[] { "a", "b", "c" });
		assertArrayEquals(new String[] { "a", "b", "c" }, s.getParameter_Array("items"));
	}

	@Test
	public void separatorsInValuesAreRefused() {
		Session s = new Session("1");
		for (String bad : new String[] { "a=b", "a~b" }) {
			try {
				s.putParameter("k", bad);
				fail(bad);
			} catch (Exception e) {
				assertEquals("INVALID INPUT", e.getMessage());
			}
		}
	}
}

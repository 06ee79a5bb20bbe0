/*
 * Tests for HttpRequest covering four areas: a round trip through a Berkeley DPL store, rejection
 * of unusable URLs, parsing of query strings into Parameter maps, and building query strings from
 * such maps. Each Parameter's encoded flag decides whether its value is written as given or
 * encoded first.
 */
package uk.co.talsatra.session.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.talsatra.session.BerkeleyDatabaseDPL;
import uk.co.talsatra.session.BerkeleyDatabaseEntryDPL;

public class HttpRequestTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void requestWithQueryStringGoesThroughTheStore() throws Exception {
		// A second store instance over the same temporary folder must return the record written
		// before shutdown, so the request must survive being stored and reopened.
		BerkeleyDatabaseDPL<HttpRequest> db = new BerkeleyDatabaseDPL<HttpRequest>(
				folder.getRoot().getPath(), "requests", true, false, 0, 0);
		String url = "http://host/cb?id=7&name=a%20b";
		db.addRecord(new BerkeleyDatabaseEntryDPL<HttpRequest>("key", new HttpRequest(url)));
		db.shutdown();

		db = new BerkeleyDatabaseDPL<HttpRequest>(folder.getRoot().getPath(), "requests", true,
				false, 0, 0);
		HttpRequest request = db.getRecord("key").getObject();
		db.shutdown();
		assertEquals("7", request.getParameters().get("id").getValue());
		// Parsed values keep their percent escapes; only the unencoded URL decodes them.
		assertEquals("a%20b", request.getParameters().get("name").getValue());
		assertEquals(url, request.getRawUrl());
		assertEquals(new HttpRequest(url).getUnencodedUrl(), request.getUnencodedUrl());
	}

	@Test
	public void urlThatIsEmptyOrNotHttpIsRefused() {
		assertThrows(IllegalArgumentException.class, () -> new HttpRequest(""));
		assertThrows(IllegalArgumentException.class, () -> new HttpRequest(null));
		// Only the http scheme is accepted, so https is refused along with empty and null input.
		assertThrows(IllegalArgumentException.class, () -> new HttpRequest("https://host/cb"));
	}

	@Test
	public void queryStringPairsAreParsed() throws Exception {
		HashMap<String, Parameter> parameters =
				new HttpRequest("http://host/cb?a=b=c&e&f=&g=1&g=2").getParameters();
		// Four keys: a, e, f and g. The duplicate g keeps its last value, "2". Splitting at the
		// first '=' gives a the value "b=c". Both e, with no '=', and f get "".
		assertEquals(4, parameters.size());
		assertEquals("b=c", parameters.get("a").getValue());
		assertEquals("", parameters.get("e").getValue());
		assertEquals("", parameters.get("f").getValue());
		assertEquals("2", parameters.get("g").getValue());
		// Values from a parsed URL are flagged as already encoded.
		assertTrue(parameters.get("a").isUrlEncoded());

		HttpRequest parsed = new HttpRequest("http://host/cb?name=a%20b");
		assertEquals("http://host/cb?name=a b", parsed.toString());
		// Because of that flag, rebuilding from parsed parameters keeps %20 rather than encoding
		// it again.
		assertEquals("name=a%20b",
				new HttpRequest("http://host/cb", parsed.getParameters()).getQueryString());
	}

	@Test
	public void encodedValuesAreKeptAndOthersEncoded() throws Exception {
		HashMap<String, Parameter> parameters = new HashMap<String, Parameter>();
		parameters.put("done", new Parameter("a%20b", true));
		HttpRequest request = new HttpRequest("http://host/cb", parameters);
		assertEquals("done=a%20b", request.getQueryString());
		assertEquals("http://host/cb?done=a%20b", request.getRawUrl());
		assertEquals("http://host/cb?done=a b", request.getUnencodedUrl());

		parameters = new HashMap<String, Parameter>();
		parameters.put("raw", new Parameter("a b&c", false));
		request = new HttpRequest("http://host/cb", parameters);
		// Unencoded values are form-encoded, so the space becomes + and the & becomes %26.
		assertEquals("raw=a+b%26c", request.getQueryString());
		assertEquals("http://host/cb?raw=a b&c", request.getUnencodedUrl());
		// With an empty map, no '?' is appended.
		assertEquals("http://host/cb",
				new HttpRequest("http://host/cb", new HashMap<String, Parameter>()).getRawUrl());
	}
}

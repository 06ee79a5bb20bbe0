package uk.co.talsatra.session.test;

import com.sleepycat.persist.model.Persistent;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import uk.co.talsatra.session.retry.RetryHandlerInterface;

/**
 * <p>Represents a URL callback </p>
 */
@Persistent
public class HttpRequest implements Serializable {

	private static final long serialVersionUID = 7836638633788893905L;
	private String rawUrl;
	private String queryString;
	private String unencodedQueryString;
	private String unencodedUrl;
	private String url;
	private HashMap<String, Parameter> parameters;
	private RetryHandlerInterface<HttpRequest> retryHandler;

	/**
	 * No-argument constructor for Berkeley DB's persistence layer to rebuild stored instances;
	 * every field starts null.
	 */
	public HttpRequest() {

	}

	public HttpRequest(String fullURL) {
		if (fullURL == null || fullURL.equals("")
				|| !fullURL.startsWith("http://"))
			throw new IllegalArgumentException(
					"Invalid value of callback URL: " + fullURL);
		// Because this is kept, getRawUrl returns the input unchanged rather than rebuilding it
		// from the map.
		rawUrl = fullURL;
		parameters = new HashMap<String, Parameter>();
		if (fullURL.indexOf("?") != -1) {
			StringTokenizer fullUrlTokenizer = new StringTokenizer(fullURL, "?");
			url = fullUrlTokenizer.nextToken();
			if (fullUrlTokenizer.hasMoreTokens()) {
				String queryString = fullUrlTokenizer.nextToken();
				// Stored raw, so getQueryString returns this exact text; a URL ending in "?"
				// leaves it null, and it is later built from the empty map as "".
				this.queryString = queryString;
				StringTokenizer queryStringTokenizer = new StringTokenizer(queryString, "&");
				while (queryStringTokenizer.hasMoreTokens()) {
					String parameterNameWithValue = queryStringTokenizer.nextToken();
					StringTokenizer parameterTokenizer = new StringTokenizer(
							parameterNameWithValue, "=");
					// "a=b=c" gives name "a" and value "b=c". Both "a" and "a=" give "a" with an
					// empty value. Values are stored as found and flagged as encoded, since they come
					// from a URL, and a repeated name keeps its last value.
					if (parameterTokenizer.countTokens() >= 2) {
						String name = parameterTokenizer.nextToken();
						// the rest of the pair, without the leading '='
						String value = parameterTokenizer.nextToken("").substring(1);
						parameters.put(name, new Parameter(value, true));
					} else if (parameterTokenizer.countTokens() == 1) {
						parameters.put(parameterTokenizer.nextToken(), new Parameter("", true));
					}
				}
			}
		} else {
			url = fullURL;
		}
	}

	/**
	 * The map is kept by reference, and nothing is derived yet.
	 */
	public HttpRequest(String url, HashMap<String, Parameter> parameters) {
		this.url = url;
		this.parameters = parameters;
	}

	public String getUrl() {
		return url;
	}

	public HashMap<String, Parameter> getParameters() {
		return parameters;
	}

	public String getRawUrl() throws UnsupportedEncodingException {
		if (rawUrl != null)
			return rawUrl;
		rawUrl = url + "?" + getQueryString();
		if (getQueryString().equals(""))
			rawUrl = rawUrl.substring(0, rawUrl.length() - 1);
		return rawUrl;
	}

	public String getQueryString() throws UnsupportedEncodingException {
		if (queryString == null) {
			queryString = "";
			if (parameters == null)
				return queryString;
			// Pair order follows HashMap iteration, so it is not fixed; flagged values pass
			// through, others are UTF-8 encoded, e.g. "a b" becomes "a+b".
			for (Map.Entry<String, Parameter> entry : parameters.entrySet()) {
				queryString = queryString + entry.getKey().trim() + "=";
				if (entry.getValue().isUrlEncoded()) {
					queryString = queryString + entry.getValue().getValue();
				} else {
					queryString = queryString
							+ URLEncoder.encode(entry.getValue().getValue(),
									"UTF-8");
				}
				queryString = queryString + "&";
			}
			// Each pair ends with "&": {x=1} gives "x=1&", trimmed to "x=1".
			if (!queryString.equals(""))
				queryString = queryString.substring(0,
						queryString.length() - 1);
		}
		return queryString;
	}

	public String getUnencodedQueryString() throws UnsupportedEncodingException {
		if (unencodedQueryString == null) {
			// Unlike getQueryString, a null map returns "" without caching, and keys are not
			// trimmed.
			if (parameters == null)
				return "";
			unencodedQueryString = "";
			for (Map.Entry<String, Parameter> param : parameters.entrySet()) {
				if (!unencodedQueryString.equals("")) // concatenate & if not
														// the 1st name value
														// pair
					unencodedQueryString = unencodedQueryString + "&";
				unencodedQueryString = unencodedQueryString
						+ getNameValuePair(param.getKey(), param.getValue());
			}
		}
		return unencodedQueryString;
	}

	private String getNameValuePair(String name, Parameter param)
			throws UnsupportedEncodingException {
		// if the parameter value is already 'url encoded' we need to decode
		// it else it will get double encoded
		String value = param.getValue();
		if (param.isUrlEncoded())
			value = URLDecoder.decode(param.getValue(), "UTF-8");
		return name + "=" + value;
	}

	public String getUnencodedUrl() throws UnsupportedEncodingException {
		if (unencodedUrl == null) {
			unencodedUrl = url;
			// The "?" is added only when the decoded query is non-empty.
			String qs = getUnencodedQueryString();
			if (qs != null && !qs.equals("")) // append query string to
																// url, if any
				unencodedUrl = unencodedUrl + "?" + qs;
		}
		return unencodedUrl;
	}

	@Override
	public String toString() {
		// Java requires every platform to support UTF-8, so this fallback is not reached in
		// practice.
		try {
			return getUnencodedUrl();
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}

/*
 * Holds one query-string value and a flag saying whether it is already URL-encoded; HttpRequest
 * reads the flag to decide whether to encode the value for the query string or decode it for the
 * readable form.
 */
package uk.co.talsatra.session.test;

import com.sleepycat.persist.model.Persistent;

import java.io.Serializable;

/**
 * <p>Represents a single parameter of a URL callback </p>
 */
@Persistent
public class Parameter implements Serializable {

	private static final long serialVersionUID = 5474635931457010663L;
	private String value;
	private boolean isUrlEncoded;

	public Parameter() {

	}

	public Parameter(String value, boolean isUrlEncoded) {
		this.value = value;
		this.isUrlEncoded = isUrlEncoded;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isUrlEncoded() {
		return isUrlEncoded;
	}

	public void setUrlEncoded(boolean isUrlEncoded) {
		this.isUrlEncoded = isUrlEncoded;
	}
	
	@Override
	public String toString() {
		return value;
	}
}

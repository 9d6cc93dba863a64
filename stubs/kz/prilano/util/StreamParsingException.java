/* Stand-in for the vendor's StreamParsingException. */
package kz.prilano.util;

public class StreamParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	public StreamParsingException(String message, Throwable cause) {
		super(message, cause);
	}
}

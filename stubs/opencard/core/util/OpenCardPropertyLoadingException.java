// Stand-in for the OpenCard Framework, written for this project: failure to load the OpenCard properties.
package opencard.core.util;

public class OpenCardPropertyLoadingException extends Exception {
	public OpenCardPropertyLoadingException(String message) {
		super(message);
	}
}

// Stand-in for the OpenCard Framework, written for this project: failure to provide or run a card service.
package opencard.core.service;

public class CardServiceException extends Exception {
	public CardServiceException(String message) {
		super(message);
	}
}

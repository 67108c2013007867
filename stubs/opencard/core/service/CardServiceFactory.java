// Stand-in for the OpenCard Framework, written for this project: makes card services for cards.
package opencard.core.service;

public abstract class CardServiceFactory {
	/**
	 * Returns a service of the given class for the card, or null if this factory makes none for it.
	 */
	public abstract Object getCardService(SmartCard card, Class<?> clazz) throws CardServiceException;
}

// Stand-in for the OpenCard Framework, written for this project: the process-wide list of card service factories.
package opencard.core.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CardServiceRegistry {
	private static final CardServiceRegistry registry = new CardServiceRegistry();

	private final List<CardServiceFactory> factories = new CopyOnWriteArrayList<>();

	public static CardServiceRegistry getRegistry() {
		return registry;
	}

	public void add(CardServiceFactory factory) {
		factories.add(factory);
	}

	/**
	 * Asks the factories in the order they were added; returns null if none makes the service.
	 */
	Object getCardService(SmartCard card, Class<?> clazz) throws CardServiceException {
		for (CardServiceFactory factory : factories) {
			Object service = factory.getCardService(card, clazz);
			if (service != null) {
				return service;
			}
		}
		return null;
	}
}

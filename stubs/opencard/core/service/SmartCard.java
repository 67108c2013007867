// Stand-in for the OpenCard Framework, written for this project: a connected card, whose services come from
// the factories in the CardServiceRegistry. The card is an opaque token object handed in by the terminal.
package opencard.core.service;

import opencard.core.terminal.CardTerminalException;
import opencard.core.util.OpenCardPropertyLoadingException;

public class SmartCard {
	private final Object token;

	public SmartCard(Object token) {
		this.token = token;
	}

	/**
	 * Starts the framework. The stand-in has no terminals or properties to load, so this does nothing.
	 */
	public static void start() throws OpenCardPropertyLoadingException, CardServiceException, CardTerminalException, ClassNotFoundException {
	}

	/**
	 * Shuts the framework down. The stand-in has no terminals to release, so this does nothing.
	 */
	public static void shutdown() throws CardTerminalException {
	}

	public Object getToken() {
		return token;
	}

	/**
	 * Returns the service of the given class for this card. The stand-in never waits, whatever block says.
	 */
	public <T> T getCardService(Class<T> clazz, boolean block) throws CardServiceException {
		Object service = CardServiceRegistry.getRegistry().getCardService(this, clazz);
		if (service == null) {
			throw new CardServiceException("No card service " + clazz.getName() + " for this card");
		}
		return clazz.cast(service);
	}
}

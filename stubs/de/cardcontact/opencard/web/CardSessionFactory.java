// Stand-in for the remote terminal's hand-over of connected cards, written for this project: the
// RemoteTerminalServlet passes each connected card to the object of this type found in the servlet context
// attribute "cardSessionFactory".
package de.cardcontact.opencard.web;

import opencard.core.service.CardServiceException;
import opencard.core.service.SmartCard;

public interface CardSessionFactory {
	/**
	 * Works with the connected card and returns a plain text report for the terminal.
	 */
	String cardConnected(SmartCard card) throws CardServiceException;
}

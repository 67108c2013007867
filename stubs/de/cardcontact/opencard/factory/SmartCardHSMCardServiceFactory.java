// Stand-in for the SmartCard-HSM card service factory, written for this project: makes a SmartCardHSMCardService
// for a card holding an emulated token.
package de.cardcontact.opencard.factory;

import de.cardcontact.opencard.service.smartcardhsm.EmulatedToken;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;

import opencard.core.service.CardServiceFactory;
import opencard.core.service.SmartCard;

public class SmartCardHSMCardServiceFactory extends CardServiceFactory {
	@Override
	public Object getCardService(SmartCard card, Class<?> clazz) {
		if (clazz.isAssignableFrom(SmartCardHSMCardService.class) && card.getToken() instanceof EmulatedToken token) {
			return new SmartCardHSMCardService(token);
		}
		return null;
	}
}

// Stand-in for the SmartCard-HSM card service, written for this project: the service of a connected card, giving
// access to its emulated token.
package de.cardcontact.opencard.service.smartcardhsm;

public class SmartCardHSMCardService {
	private final EmulatedToken token;

	public SmartCardHSMCardService(EmulatedToken token) {
		this.token = token;
	}

	public EmulatedToken getToken() {
		return token;
	}
}

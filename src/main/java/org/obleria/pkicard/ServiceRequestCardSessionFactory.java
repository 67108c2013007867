package org.obleria.pkicard;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.web.CardSessionFactory;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import opencard.core.service.CardServiceException;
import opencard.core.service.SmartCard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the SmartCard-HSM actions waiting for a card. When the remote terminal connects a card, every
 * waiting action is taken out of the queue and run with a provider bound to that card.
 */
public class ServiceRequestCardSessionFactory implements CardSessionFactory {
	static final Logger logger = LoggerFactory.getLogger(ServiceRequestCardSessionFactory.class);

	/**
	 * Lock-free queue: request threads add actions while the card thread polls them.
	 */
	private final Queue<ServiceRequestSmartCardHSMAction> actions = new ConcurrentLinkedQueue<>();

	public void addAction(ServiceRequestSmartCardHSMAction action) {
		actions.add(action);
	}

	/**
	 * Runs the waiting actions with the card and reports one line per action, e.g. "SR 12: done" or
	 * "SR 12: failed: message".
	 */
	@Override
	public String cardConnected(SmartCard card) throws CardServiceException {
		SmartCardHSMCardService service = card.getCardService(SmartCardHSMCardService.class, true);
		SmartCardHSMProvider provider = new SmartCardHSMProvider(service);

		StringBuilder report = new StringBuilder();
		ServiceRequestSmartCardHSMAction action;
		// Polls until the queue is empty, so actions added during this pass also run now. Each
		// action is taken out once and is not queued again, even if it fails.
		while ((action = actions.poll()) != null) {
			long id = action.getServiceRequest().getId();
			try {
				action.execute(provider);
				logger.info("SR {} done", id);
				report.append("SR ").append(id).append(": done\n");
			} catch (Exception e) {
				logger.error("SR {} failed", id, e);
				report.append("SR ").append(id).append(": failed: ").append(e.getMessage()).append('\n');
			}
		}
		// An empty report can only mean the queue was empty.
		if (report.length() == 0) {
			report.append("No actions waiting\n");
		}
		return report.toString();
	}
}

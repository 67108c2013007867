// Stand-in for CardContact's remote card terminal servlet, written for this project: POST /rt/<name> with the
// token's PIN as body connects the emulated token <name> (see EmulatedToken) and hands the card to the
// CardSessionFactory in the servlet context attribute "cardSessionFactory", answering with its report.
package de.cardcontact.opencard.web;

import de.cardcontact.opencard.service.smartcardhsm.EmulatedToken;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import opencard.core.service.CardServiceException;
import opencard.core.service.SmartCard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteTerminalServlet extends HttpServlet {
	static final Logger logger = LoggerFactory.getLogger(RemoteTerminalServlet.class);

	public static final String ATTRIBUTE_SESSION_FACTORY = "cardSessionFactory";

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getPathInfo();
		String name = path == null ? "" : path.substring(1);
		String pin = new String(request.getInputStream().readNBytes(1024), StandardCharsets.UTF_8).trim();

		EmulatedToken token;
		try {
			token = EmulatedToken.connect(name, pin);
		} catch (SecurityException e) {
			logger.warn("Token {} refused: {}", name, e.getMessage());
			reply(response, HttpServletResponse.SC_FORBIDDEN, e.getMessage());
			return;
		} catch (IOException | GeneralSecurityException e) {
			logger.error("Token {} could not be read", name, e);
			reply(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Token " + name + " could not be read: " + e.getMessage());
			return;
		}
		if (token == null) {
			reply(response, HttpServletResponse.SC_NOT_FOUND, "Unknown token " + name);
			return;
		}

		if (!(getServletContext().getAttribute(ATTRIBUTE_SESSION_FACTORY) instanceof CardSessionFactory factory)) {
			reply(response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, "No card session factory");
			return;
		}
		logger.info("Token {} connected", name);
		try {
			reply(response, HttpServletResponse.SC_OK, factory.cardConnected(new SmartCard(token)));
		} catch (CardServiceException e) {
			logger.error("Card session with token {} failed", name, e);
			reply(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	private static void reply(HttpServletResponse response, int status, String text) throws IOException {
		response.setStatus(status);
		response.setContentType("text/plain; charset=UTF-8");
		response.getWriter().print(text.endsWith("\n") ? text : text + "\n");
	}
}

package org.obleria.pkiapi;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.security.auth.x500.X500Principal;

/**
 * Lets a request through only when it came over TLS with a client certificate whose subject is one
 * of the authorized clients. Any other request is answered with 403.
 */
public class EnforceTLSFilter implements Filter {
	/**
	 * Copy-on-write set, so each request reads it without a lock while clients are added rarely.
	 * Adding the same principal twice keeps one entry.
	 */
	private final Set<X500Principal> authorizedClients = new CopyOnWriteArraySet<>();

	public void addAuthorizedClient(X500Principal client) {
		authorizedClients.add(client);
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// The container sets this attribute only when the client presented a certificate, so it
		// may be null. Only the first element, the client's own certificate, is checked against
		// the set.
		X509Certificate[] certs = (X509Certificate[]) request.getAttribute("jakarta.servlet.request.X509Certificate");
		if (request.isSecure() && certs != null && certs.length > 0
				&& authorizedClients.contains(certs[0].getSubjectX500Principal())) {
			chain.doFilter(request, response);
		} else {
			((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN, "Client not authorized");
		}
	}
}

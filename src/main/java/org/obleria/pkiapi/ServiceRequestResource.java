/*
 * Serves the REST endpoints under "sr". A POST body is turned into a new service request through
 * the generator. A GET reads the stored row and returns it as an ordered JSON map. A POST on an id
 * looks the request up in the registry and either runs the action it offers or queues it for a
 * card. Both create and action end by calling show, so a client gets the same view shape after
 * every change. Card actions go to the session factory held in the servlet context attribute
 * "cardSessionFactory".
 */
package org.obleria.pkiapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jdbi.v3.core.Handle;
import org.obleria.pkicard.ServiceRequestCardSessionFactory;
import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.action.ServiceRequestSingleAction;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.obleria.pkidm.servicerequest.ServiceRequestGeneratorBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service requests: made from {process, originatorId, recipientId, content}, shown, and moved on by
 * actions. A single action runs at once; a card action waits for the next card that connects.
 */
@Path("sr")
@Produces(MediaType.APPLICATION_JSON)
public class ServiceRequestResource {
	/**
	 * One logger shared by all instances; used only for failed actions.
	 */
	static final Logger logger = LoggerFactory.getLogger(ServiceRequestResource.class);
	/**
	 * Used by show to parse the stored content text back into a JSON tree.
	 */
	static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Injected by JAX-RS; action reads the card session factory from it.
	 */
	@Context
	ServletContext context;

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response create(JsonNode request) {
		// Only IllegalArgumentException becomes a 400 here; any other exception from the generator
		// leaves this method.
		try {
			// path() returns a missing node rather than null, so an absent field fails the
			// isNumber test and gives a null id. A text value also gives null:
			// {"originatorId":"7"} is not a number.
			JsonNode originator = request.path("originatorId");
			JsonNode recipient = request.path("recipientId");
			ServiceRequestGeneratorBase gen = new ServiceRequestGeneratorBase(request.path("process").asText(),
					originator.isNumber() ? originator.asLong() : null);
			gen.setRecipientId(recipient.isNumber() ? recipient.asLong() : null);
			// toString serialises the node back to JSON text, so the content keeps the shape the
			// client sent; without "content" the request starts with an empty JSON object.
			gen.setContent(request.has("content") ? request.get("content").toString() : "{}");
			ServiceRequest sr = gen.generate();
			// The reply is read back from the database by id, so it shows what was stored, not the
			// generator's in-memory state.
			return show(sr.getId());
		} catch (IllegalArgumentException e) {
			// The exception's message becomes the body, as {"message": ...}.
			return error(Response.Status.BAD_REQUEST, e);
		}
	}

	@GET
	@Path("{id}")
	public Response show(@PathParam("id") long id) {
		ServiceRequestDTO dto;
		// The handle is closed when the block ends, before the DTO is used below.
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			dto = handle.attach(ServiceRequestDAO.class).getServiceRequest(id);
		}
		// Jdbi returns null for a single-row query that finds no row, which gives 404 here.
		if (dto == null) {
			return Response.status(Response.Status.NOT_FOUND).entity(message("Unknown service request " + id)).build();
		}
		// LinkedHashMap keeps insertion order, so the JSON keys come out in this order.
		Map<String, Object> view = new LinkedHashMap<>();
		view.put("id", dto.getId());
		view.put("process", dto.getProcess());
		view.put("originatorId", dto.getOriginatorId());
		view.put("recipientId", dto.getRecipientId());
		view.put("lifeCycle", dto.getLifeCycle());
		view.put("statusInfo", dto.getStatusInfo());
		view.put("roleId", dto.getRoleId());
		try {
			// Parsing embeds the content as JSON rather than as a quoted string. If parsing fails
			// for any reason, the raw stored text is returned instead.
			view.put("content", mapper.readTree(dto.getContent()));
		} catch (Exception e) {
			view.put("content", dto.getContent());
		}
		return Response.ok(view).build();
	}

	@POST
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response action(@PathParam("id") long id, JSONAction action) {
		// Returns null when there is no row. A stored process without a factory throws
		// IllegalArgumentException before the try below.
		ServiceRequest sr = PKIDMContext.getServiceRequestFactoryRegistry().getServiceRequest(id);
		if (sr == null) {
			return Response.status(Response.Status.NOT_FOUND).entity(message("Unknown service request " + id)).build();
		}
		try {
			ServiceRequestAction a = sr.getActionFor(action);
			// getActionFor returns null when this request offers nothing for the requested action.
			if (a == null) {
				return Response.status(Response.Status.BAD_REQUEST).entity(message("No action " + action.action)).build();
			}
			// Card actions are not run now. They are queued and answered with 202. Their outcome
			// goes to the card terminal's report when a card connects, not to this client.
			if (a instanceof ServiceRequestSmartCardHSMAction) {
				ServiceRequestCardSessionFactory factory = (ServiceRequestCardSessionFactory) context.getAttribute("cardSessionFactory");
				factory.addAction((ServiceRequestSmartCardHSMAction) a);
				return Response.status(Response.Status.ACCEPTED).entity(message("Waiting for a card")).build();
			}
			((ServiceRequestSingleAction) a).execute();
			// Re-read after execute, so the reply shows the stored state.
			return show(id);
		} catch (RuntimeException e) {
			// Logs the stack trace; the client gets only the message.
			logger.error("Action " + action.action + " failed", e);
			return error(Response.Status.INTERNAL_SERVER_ERROR, e);
		}
	}

	/**
	 * Builds a one-field JSON body. Map.of rejects a null value, so text must not be null.
	 */
	static Map<String, String> message(String text) {
		return Map.of("message", text);
	}

	static Response error(Response.Status status, Exception e) {
		// String.valueOf turns a null exception message into "null", so message never receives
		// null.
		return Response.status(status).entity(message(String.valueOf(e.getMessage()))).build();
	}
}

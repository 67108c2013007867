package org.obleria.pkidm.json;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * An action requested on a service request: its name, the acting user and its arguments, such as
 * the form fields under "fields".
 */
public class JSONAction {
	/**
	 * Public fields filled by Jackson. user and args are null when absent from the JSON.
	 */
	public String action;
	public Long user;
	public JsonNode args;
}

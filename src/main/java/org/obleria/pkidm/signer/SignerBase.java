/*
 * Wraps a signer's database row and moves its content between JSON text and SignerContent classes
 * through one Jackson mapper shared by all signers. parseContent reads the stored text anew on
 * each call, so edits to the returned object reach the database only after setContent turns them
 * back into JSON and commit updates the row through SignerDAO on a fresh JDBI handle.
 */
package org.obleria.pkidm.signer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.SignerDAO;
import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.PKIDMContext;

/**
 * A signer: a key of a holder that signs on behalf of a service, with its JSON content.
 */
public abstract class SignerBase {
	static final ObjectMapper mapper = new ObjectMapper();

	protected SignerDTO dto;

	public SignerBase(SignerDTO dto) {
		this.dto = dto;
	}

	public long getId() {
		return dto.getId();
	}

	public SignerContent parseContent(Class<? extends SignerContent> cls) {
		try {
			return mapper.readValue(dto.getContent(), cls);
		} catch (JsonProcessingException e) {
			throw new RuntimeException("Invalid content of signer " + dto.getId(), e);
		}
	}

	public void setContent(SignerContent content) {
		dto.setContent(toJSON(content));
	}

	public void commit() {
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			handle.attach(SignerDAO.class).update(dto);
		}
	}

	static String toJSON(SignerContent content) {
		try {
			return mapper.writeValueAsString(content);
		} catch (JsonProcessingException e) {
			throw new RuntimeException("Could not write signer content", e);
		}
	}
}

package org.obleria.pkidm.subject;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.SubjectDAO;
import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidm.PKIDMContext;

/**
 * A subject of the PKI, such as a trust center, with its JSON content.
 */
public abstract class SubjectBase {
	static final ObjectMapper mapper = new ObjectMapper();

	protected SubjectDTO dto;
	/**
	 * The cached parsed content. When it is not null, commit writes it over the dto's content.
	 */
	private SubjectContent contentView;

	public SubjectBase(SubjectDTO dto) {
		this.dto = dto;
	}

	public long getId() {
		return dto.getId();
	}

	public abstract SubjectContent getContent();

	/**
	 * Parses the content anew into the class.
	 */
	public SubjectContent parseContent(Class<? extends SubjectContent> cls) {
		try {
			return mapper.readValue(dto.getContent(), cls);
		} catch (JsonProcessingException e) {
			throw new RuntimeException("Invalid content of subject " + dto.getId(), e);
		}
	}

	/**
	 * Parses the content into the class and keeps the view, so that commit writes its changes back.
	 */
	public synchronized <T extends SubjectContent> T getContentView(Class<T> cls) {
		// If there is no view yet, or the view is of another class, it is replaced by a fresh
		// parse. Changes to the old view that were not committed are lost.
		if (!cls.isInstance(contentView)) {
			contentView = parseContent(cls);
		}
		return cls.cast(contentView);
	}

	/**
	 * Replaces the view; it is written only at the next commit.
	 */
	public synchronized void updateContent(SubjectContent content) {
		contentView = content;
	}

	public synchronized void commit() {
		// Without a view, the dto's content is stored unchanged.
		if (contentView != null) {
			dto.setContent(toJSON(contentView));
		}
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			handle.attach(SubjectDAO.class).update(dto);
		}
	}

	static String toJSON(SubjectContent content) {
		try {
			return mapper.writeValueAsString(content);
		} catch (JsonProcessingException e) {
			throw new RuntimeException("Could not write subject content", e);
		}
	}
}

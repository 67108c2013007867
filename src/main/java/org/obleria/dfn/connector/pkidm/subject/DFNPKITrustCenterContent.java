/*
 * Extends trust-center content with an array of boxed Long values.
 */
package org.obleria.dfn.connector.pkidm.subject;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import org.obleria.pkidm.subject.TrustCenterContent;

/**
 * Unknown JSON properties are skipped when reading, and null fields such as an unset dfnpkiRA are
 * omitted when writing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class DFNPKITrustCenterContent extends TrustCenterContent {

	public Long[] dfnpkiRA;
}

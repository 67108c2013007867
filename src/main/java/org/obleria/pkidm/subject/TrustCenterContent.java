package org.obleria.pkidm.subject;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Content of a trust center; a connector extends it with its own fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TrustCenterContent implements SubjectContent {
}

package org.obleria.pkidm.subject;

/**
 * Marks the classes that a subject's JSON content is read into.
 */
public interface SubjectContent {
}

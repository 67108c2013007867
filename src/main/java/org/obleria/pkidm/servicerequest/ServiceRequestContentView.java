package org.obleria.pkidm.servicerequest;

/**
 * Marks the classes that a service request's JSON content is read into.
 */
public interface ServiceRequestContentView {
}

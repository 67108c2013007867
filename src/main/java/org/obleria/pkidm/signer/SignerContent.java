package org.obleria.pkidm.signer;

/**
 * Marks the classes that a signer's JSON content is read into.
 */
public interface SignerContent {
}

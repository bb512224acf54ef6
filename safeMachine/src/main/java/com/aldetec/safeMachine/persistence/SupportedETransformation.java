/*
 * Marker subtype of EncryptionTransformation that adds no methods.
 */
package com.aldetec.safeMachine.persistence;

public interface SupportedETransformation extends EncryptionTransformation
{
}

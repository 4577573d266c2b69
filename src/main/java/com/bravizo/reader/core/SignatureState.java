/*
 * Signature field states, indexed by ordinal from PassClickResultSignature's int constructor
 * argument.
 */
package com.bravizo.reader.core;

enum SignatureState {
    NoSupport,
    Unsigned,
    Signed;
}

/*
 * Holds the Groovy file extension without its leading dot; callers add the "." themselves.
 */
package io.toro.coder.groovy.core;

public interface GroovyCoreConstants {
    String GROOVY_EXT = "groovy";
}

package io.toro.coder.integrate.api;

/**
 * Stand-in for Coder's Integrate instance (Coder is not available).
 */
public interface IntegrateInstance {
}

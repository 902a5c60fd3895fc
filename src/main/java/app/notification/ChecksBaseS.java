package app.notification;

import app.sensor.h_2;

/**
 * Declares nothing of its own; all state and behaviour comes from h_2.
 */
public abstract class ChecksBaseS extends h_2 {
}

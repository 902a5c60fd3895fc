package app.notification;

import app.sensor.Checks;

/**
 * Declares nothing of its own; all state and behaviour comes from h_2.
 * (h_2 is this build's app.sensor.Checks.)
 */
public abstract class ChecksBaseN extends Checks {
}

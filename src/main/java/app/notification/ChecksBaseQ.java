package app.notification;

import app.sensor.Checks;

/**
 * Declares nothing of its own; all state and behaviour comes from Checks.
 */
public abstract class ChecksBaseQ extends Checks {
}

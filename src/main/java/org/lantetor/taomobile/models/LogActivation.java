package org.lantetor.taomobile.models;

/**
 * The activation log. It is kept on the web portal, which ReviewLog opens, so no answers of it are
 * stored on the device.
 */
public class LogActivation {
}

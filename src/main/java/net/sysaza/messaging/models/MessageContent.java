/*
 * Concrete subclass that adds nothing, so plain message content can be instantiated from the
 * abstract base.
 */
package net.sysaza.messaging.models;

import net.sysaza.utilities.data.NwDataEnabled;

@NwDataEnabled
public class MessageContent extends MessageContentBase {
}

/*
 * Carries a message definition name and its payload, plus optional named properties that play no
 * part in equality.
 */
package net.sysaza.messaging;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.sysaza.messaging.models.MessagePayload;

import org.checkerframework.checker.nullness.qual.NonNull;

public class MessageQueueRequest {
  private final String messageDefinitionName;
  private final MessagePayload messagePayload;
  /**
   * Created on the first setProperty call, so it stays null while no property has been set.
   */
  private Map<String, Object> properties;

  public MessageQueueRequest(
      @NonNull String messageDefinitionName, @NonNull MessagePayload messagePayload) {
    this.messageDefinitionName = messageDefinitionName;
    this.messagePayload = messagePayload;
  }

  public @NonNull String getMessageDefinitionName() {
    return messageDefinitionName;
  }

  public @NonNull MessagePayload getMessagePayload() {
    return messagePayload;
  }

  public void setProperty(String name, Object value) {
    if (properties == null) {
      properties = new HashMap<>();
    }
    properties.put(name, value);
  }

  /**
   * Returns null when no property map exists or the name is absent; a stored value of another type
   * makes type.cast throw ClassCastException.
   */
  public <T> T getProperty(Class<T> type, String name) {
    T result = null;
    if (properties != null) {
      Object obj = properties.get(name);
      if (obj != null) {
        result = type.cast(obj);
      }
    }
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (this == o) {
      return true;
    }
    MessageQueueRequest that = (MessageQueueRequest) o;
    // Properties are ignored, so two requests that differ only in properties are equal and hash
    // alike.
    return Objects.equals(messageDefinitionName, that.messageDefinitionName)
        && Objects.equals(messagePayload, that.messagePayload);
  }

  @Override
  public int hashCode() {
    return Objects.hash(messageDefinitionName, messagePayload);
  }
}

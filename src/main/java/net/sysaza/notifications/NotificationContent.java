/*
 * Holds a notification's text in one field; setContent returns this so calls can chain.
 */
package net.sysaza.notifications;

/**
 * Content of a notification
 */
public class NotificationContent {

	private String content;

	public NotificationContent setContent(String content) {
		this.content = content;
		return this;
	}

	public String getContent() {
		return content;
	}
}

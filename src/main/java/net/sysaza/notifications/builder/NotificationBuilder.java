package net.sysaza.notifications.builder;

import java.util.Map;

import net.sysaza.notifications.NotificationContent;
import net.sysaza.notifications.NotificationRuntimeException;
import net.sysaza.notifications.NotificationSeverity;
import net.sysaza.notifications.NotificationTransportType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContext;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Builds a notification for one recipient on a channel. Severity, summary, channel, recipient and
 * the bell content are required; the link is optional.
 */
public class NotificationBuilder {

    /**
     * Longest summary shown in the inbox.
     */
    static final int MAX_SUMMARY_LENGTH = 138;

    /**
     * Package-private so that NotificationStatement, built from this builder, can read the fields
     * directly.
     */
    final NwUserContext nwCtx;
    NotificationSeverity severity;
    Map<NotificationTransportType, NotificationContent> content;
    String summary;
    String channel;
    String link;
    String recipient;

    /**
     * @throws NotificationRuntimeException NOT_USER_CTX unless the context is a user context
     */
    public NotificationBuilder(@NonNull NwContext nwCtx) {
        // Pattern matching tests and casts in one step. Any other kind of context is refused
        // before a field can be set.
        if (!(nwCtx instanceof NwUserContext userCtx)) {
            throw new NotificationRuntimeException(NotificationRuntimeException.ErrorCode.NOT_USER_CTX);
        }
        this.nwCtx = userCtx;
    }

    public NotificationBuilder setSeverity(NotificationSeverity severity) {
        this.severity = severity;
        return this;
    }

    /**
     * @param content the content for each transport the notification may be delivered by
     */
    public NotificationBuilder setContent(Map<NotificationTransportType, NotificationContent> content) {
        this.content = content;
        return this;
    }

    public NotificationBuilder setSummary(String summary) {
        this.summary = summary;
        return this;
    }

    /**
     * @param channel key of the NotificationChannelDefinition record
     */
    public NotificationBuilder setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public NotificationBuilder setLink(String link) {
        this.link = link;
        return this;
    }

    /**
     * @param recipient user name of the recipient
     */
    public NotificationBuilder setRecipient(String recipient) {
        this.recipient = recipient;
        return this;
    }

    /**
     * @throws NotificationRuntimeException REQUIRED_FIELD_NULL, SUMMARY_NOT_ALLOWED for a summary
     *     longer than 138 characters, CONTENT_MISSING_TRANSPORT without bell content
     */
    public @NonNull NotificationStatement build() {
        // isAnyEmpty treats null and "" alike, so a summary of only spaces passes. The link is not
        // checked.
        if (severity == null || content == null || StringUtils.isAnyEmpty(summary, channel, recipient)) {
            throw new NotificationRuntimeException(NotificationRuntimeException.ErrorCode.REQUIRED_FIELD_NULL);
        }
        // Runs after the null test above, so summary is non-null here. A summary of 138 characters
        // passes; 139 fails.
        if (summary.length() > MAX_SUMMARY_LENGTH) {
            throw new NotificationRuntimeException(NotificationRuntimeException.ErrorCode.SUMMARY_NOT_ALLOWED, summary);
        }
        // Other transports are optional. A map that holds BELL mapped to null also fails here.
        if (content.get(NotificationTransportType.BELL) == null) {
            throw new NotificationRuntimeException(NotificationRuntimeException.ErrorCode.CONTENT_MISSING_TRANSPORT,
                NotificationTransportType.BELL.getLabel());
        }
        return new NotificationStatement(this);
    }
}

package net.sysaza.messaging.models;

import java.util.Locale;
import java.util.Objects;

import net.sysaza.messaging.enums.MessageContentTransportType;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Class for a raw contact address, where:
 * <ul>
 *     <li>type is the transport type.</li>
 *     <li>address is the contact address.</li>
 *     <li>locale is the contact's preferred locale.</li>
 * </ul>
 */
public class MessageRawAddrContact {

    /**
     * Fields are only set in the constructor, so type and address stay non-null and the address
     * non-empty.
     */
    private MessageContentTransportType type;
    private String address;
    private Locale locale;

    public MessageRawAddrContact(@NonNull MessageContentTransportType type, @NonNull String address,
                                 @Nullable Locale locale) {
        Objects.requireNonNull(type, "Type must not be null");
        // Rejects both null and empty addresses with IllegalArgumentException, not
        // NullPointerException.
        if (StringUtils.isEmpty(address)) {
            throw new IllegalArgumentException("Address must not be empty");
        }

        this.type = type;
        this.address = address;
        // Locale may be null when the contact has no preferred locale.
        this.locale = locale;
    }

    public @NonNull MessageContentTransportType getType() {
        return this.type;
    }

    public @NonNull String getAddress() {
        return this.address;
    }

    public @Nullable Locale getLocale() {
        return this.locale;
    }
}

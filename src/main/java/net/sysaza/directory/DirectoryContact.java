package net.sysaza.directory;

import java.util.List;
import java.util.Locale;

import net.sysaza.metadata.dataitemtypes.NameObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A record of the Directory table: a person or organisation with its name, emails and language.
 */
@NwDataEnabled(table = "Directory")
public class DirectoryContact {

    @NwDataField(key = "nwId", type = NwDataFieldType.ID)
    private String nwId;

    @NwDataField(key = "Name", type = NwDataFieldType.OBJECT)
    private NameObject name;

    @NwDataField(key = "PrimaryEmail", type = NwDataFieldType.EMAIL)
    private String primaryEmail;

    @NwDataField(key = "Emails", type = NwDataFieldType.SUBTABLE)
    private List<DirectoryEmail> emails;

    @NwDataField(key = "LanguageTag", type = NwDataFieldType.TEXT)
    private String languageTag;

    /**
     * An entry of a contact's list of emails.
     */
    @NwDataEnabled
    public static class DirectoryEmail {
        @NwDataField(key = "EmailType", type = NwDataFieldType.TEXT)
        private String emailType;

        @NwDataField(key = "EmailAddress", type = NwDataFieldType.EMAIL)
        private String emailAddress;
    }

    public @Nullable NameObject getName() {
        return name;
    }

    /**
     * @return the contact's language, or null when it has none
     */
    public @Nullable Locale getLocale() {
        // An empty or missing tag gives null, never the root locale.
        return StringUtils.isEmpty(languageTag) ? null : Locale.forLanguageTag(languageTag);
    }

    /**
     * @param source    where to take the address from; the primary email when null
     * @param emailType the type of email, for the Emails source
     * @return the address, or null when the contact has none there
     */
    public @Nullable String getContactAddress(@Nullable DirectoryAddressSource source, @Nullable String emailType) {
        // Any source other than Emails, null included, answers the primary email.
        if (source != DirectoryAddressSource.Emails) {
            return primaryEmail;
        }
        // The first entry whose type equals emailType wins, and a null emailType matches only
        // entries without a type. A contact without a list of emails gives null.
        return emails == null ? null : emails.stream().filter(email -> StringUtils.equals(email.emailType, emailType))
                .map(email -> email.emailAddress).findFirst().orElse(null);
    }
}

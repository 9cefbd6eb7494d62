package net.sysaza.metadata.tables.referentialintegrity;

import java.util.stream.Stream;

import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The "RefStatus" of a referential integrity record. NONE stands for a record given no status yet.
 */
public enum ReferentialIntegrityStatus {
    NONE(""),
    DEFAULT("Default"),
    ENFORCED("Enforced"),
    OFF("Off"),
    INELIGIBLE("Ineligible");

    private final String value;

    ReferentialIntegrityStatus(String value) {
        this.value = value;
    }

    @NwDataEnumValueFrom
    public @NonNull String getValue() {
        return value;
    }

    /**
     * @return the status stored as the given value; NONE for a null, empty or unknown value.
     */
    @NwDataEnumValueOf
    public static @NonNull ReferentialIntegrityStatus getEnum(String value) {
        // defaultString turns null into the empty text, which matches NONE. Unknown values fall
        // back to NONE too, so the result is never null. Matching is case-sensitive.
        return Stream.of(values()).filter(s -> s.value.equals(StringUtils.defaultString(value))).findFirst().orElse(NONE);
    }
}

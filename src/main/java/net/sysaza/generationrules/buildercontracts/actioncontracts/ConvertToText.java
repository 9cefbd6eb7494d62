package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the action that converts its input to text in its output: a date in its format, a
 * number at its display precision, a currency as words, anything else formatted, padded and
 * aligned.
 */
@NwDataEnabled
public class ConvertToText extends OutputActionContractBase {

    @NwDataField(key = "textFormat")
    private String textFormat;

    @NwDataField(key = "padWith")
    private String padWith;

    /**
     * A primitive boolean, false when never set, so text aligns left unless the definition asks
     * otherwise.
     */
    @NwDataField(key = "alignRight")
    private boolean alignRight;

    /**
     * A primitive int, so it reads as 0 when never set, never as null.
     */
    @NwDataField(key = "displayPrecision")
    private int displayPrecision;

    /**
     * May be null; the format is used for dates, so other inputs ignore it.
     */
    public @Nullable String getTextFormat() {
        return textFormat;
    }

    public @Nullable String getPadWith() {
        return padWith;
    }

    public boolean isAlignRight() {
        return alignRight;
    }

    public int getDisplayPrecision() {
        return displayPrecision;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}

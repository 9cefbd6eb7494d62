package net.sysaza.systemactionvalidation;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemactionvalidation.exceptions.NwSysLanguageValidationException;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;

public class LanguageValidation {

    private LanguageValidation() {
        throw new AssertionError("Static Class");
    }

    /**
     * Validate that user language is available for use in the current environment.
     * @param nwCtx Context of the current request
     * @throws NwSysLanguageValidationException Exception when validation fails
     */
    public static void validateLanguage(NwContext nwCtx) throws NwException {
        String userLangTag = nwCtx.getLanguageTag();

        // Any tag other than exactly "en-US" is rejected, and a null tag is rejected too.
        if (!StringUtils.equals(userLangTag, "en-US")) {
            throw new NwSysLanguageValidationException(NwSysLanguageValidationException.ErrorCode.LANGUAGE_NOT_SUPPORTED);
        }
    }

}

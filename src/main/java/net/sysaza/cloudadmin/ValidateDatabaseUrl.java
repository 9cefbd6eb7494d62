package net.sysaza.cloudadmin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * LogicBlock that validates the URL field of a database record.
 */
public class ValidateDatabaseUrl extends LogicBlockBase {

    public ValidateDatabaseUrl() {
        super();
    }

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) {
        Document driverDoc = logicBlockInput.getInputRecordData();
        return new LogicBlockOutputDefault.Builder()
                .setOutputRecordData(validateDataBaseUrl(driverDoc))
                .setOutputRecordAltered(false)
                .build();
    }

    /**
     * Database URLs can contain all sorts of characters, so no generic URL or IP address
     * validation is done; the URL is only checked to end with a port number.
     *
     * @param databaseDoc FilterCriteria Document for Query Database Statement
     *                    URL must not be empty
     *                    must end in Port Number (all digits)
     * @return FilterCriteria Document
     */
    static @NonNull Document validateDataBaseUrl(@NonNull Document databaseDoc) {
        // A missing URL field and an empty string both give MISSING_DATABASE_URL.
        String url = databaseDoc.getString("URL");
        if (StringUtils.isEmpty(url)) {
            throw new NwSysDatabaseUrlRuntimeException(
                    NwSysDatabaseUrlRuntimeException.ErrorCode.MISSING_DATABASE_URL);
        }
        // The URL must end with a colon and one or more digits. "db.host:5432" passes, while
        // "db.host:5432/" and "db.host" fail with INVALID_DATABASE_URL.
        String regex = "(:[0-9]+)$";
        Matcher matcher = Pattern.compile(regex).matcher(url);
        if (!matcher.find()) {
            throw new NwSysDatabaseUrlRuntimeException(
                    NwSysDatabaseUrlRuntimeException.ErrorCode.INVALID_DATABASE_URL);
        } else {
            // The document is returned as is; the caller reports it as not altered.
            return databaseDoc;
        }
    }
}

/*
 * Checks DateTime field values: only a Date or String is accepted, converted with
 * NwDateUtils.toISODateTime, and the converted value is written back into the parent document
 * under the field's name. One shared instance is exposed through getInstance.
 */
package net.sysaza.dataaccess.schemavalidate;

import java.io.Serializable;
import java.util.Date;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * A system level DateTime type handler.
 *
 */
public class DateTimeTypeHandler implements BaseTypeHandler, Serializable
{

    private static final DateTimeTypeHandler INSTANCE = new DateTimeTypeHandler();

    private DateTimeTypeHandler()
    {

    }

    @Override
    public Object validate(final NwContext nwCtx, final DataDictBuilder ddDict, Object value, final Document parentDoc) throws NwException
    {
        // Any other type fails here before conversion is attempted, and so does null, since
        // instanceof is false for it.
        if (!(value instanceof Date) && !(value instanceof java.lang.String))
            throw new NwSysDateTimeHandlerException(NwSysDateTimeHandlerException.ErrorCode.INVALID_DATA_TYPE_DATE, ddDict.getName());

        final Object jDate = NwDateUtils.toISODateTime(value);
        // A null conversion result means the input could not be read as a date-time, so the raw
        // value goes into the error.
        if (jDate == null)
            throw new NwSysDateTimeHandlerException(NwSysDateTimeHandlerException.ErrorCode.INVALID_DATE_VALUE, ddDict.getName(), value.toString());

        value = jDate;
        // Overwrites the field in the parent document, so later steps see the converted form and
        // not the caller's input.
        parentDoc.put(ddDict.getName(), value);
        return value;
    }

    // DATE TIME STAMP - OPTIONAL
    @Override
    public Object checkDefault(final Document doc)
    {
        // With no field document there is no default, and no exception is thrown.
        if (doc == null)
        {
            return null;
        }
        return doc.get("DefaultDateTime");
    }

    public static DateTimeTypeHandler getInstance()
    {
        return INSTANCE;
    }
}

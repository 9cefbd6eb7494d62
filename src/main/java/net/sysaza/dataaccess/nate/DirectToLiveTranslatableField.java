/*
 * Translatable field that can reject an empty version before the base class builds the post-mutate
 * document.
 */
package net.sysaza.dataaccess.nate;

import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.utilities.data.NwDataEnabled;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
* Translatable field for direct-to-live updates.
* 
* The only difference from the base class is that immediately prior to returning the data doc the version is 
* validated not to be empty
* 
 */
@NwDataEnabled
class DirectToLiveTranslatableField
    extends TranslatableField
{
    public DirectToLiveTranslatableField()
    {
        super();
    }

    public DirectToLiveTranslatableField( String oldTranslationId, String newTranslationId, String sourceTranslationId,
                                          String translationBaseTable, String translationBaseTableNwId,
                                          String translationBaseTableField, String translationValue, String translationSourceLanguage,
                                          GlobalizationUtils.GlobalizationOperation operation, String version, DataItemType dataItemType)
                                                  throws NwSysBusinessDataGlobalizationException
    {
        super( oldTranslationId, newTranslationId, sourceTranslationId, translationBaseTable, translationBaseTableNwId,
                translationBaseTableField, translationValue, translationSourceLanguage, operation, version, dataItemType);

    }


    @Override
    protected Document buildPostMutateDataDoc( boolean validateVersionEmpty) throws NwSysBusinessDataGlobalizationException
    {

        // The check runs only when the caller passes true. StringUtils.isEmpty treats both null
        // and "" as empty, so either throws VERSION_IS_EMPTY and the base class is never called.
        if ( validateVersionEmpty && StringUtils.isEmpty( version))
        {
            throw new NwSysBusinessDataGlobalizationException( NwSysBusinessDataGlobalizationException.ErrorCode.VERSION_IS_EMPTY);
        }

        return super.buildPostMutateDataDoc( validateVersionEmpty);
    }
}

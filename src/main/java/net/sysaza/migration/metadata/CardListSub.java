package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = "CardList")
public class CardListSub {

    public static final String PERSISTED_TABLE_NAME = "CardList";
    public static final String CARD_NAME = "CardName";
    public static final String INCLUDE_CONTENT_ITEM_COLLECTION = "IncludeContentItemCollection";

    /**
     * Marked required in its annotation, yet a new instance leaves it null until setCardName is
     * called; whatever checks required happens outside this class.
     */
    @NwDataField(key = CARD_NAME, type = NwDataFieldType.TEXT, required = true)
    private String cardName;
    public String getCardName() {
        return this.cardName;
    }
    public CardListSub setCardName(String value) {
        this.cardName = value;
        return this;
    }

    /**
     * False on a new instance; boxed, so a null can be stored through the setter.
     */
    @NwDataField(key = INCLUDE_CONTENT_ITEM_COLLECTION, type = NwDataFieldType.TRUEFALSE)
    private Boolean includeContentItemCollection = false;
    public Boolean getIncludeContentItemCollection() {
        return this.includeContentItemCollection;
    }
    public CardListSub setIncludeContentItemCollection(Boolean value) {
        this.includeContentItemCollection = value;
        return this;
    }


    public Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    /**
     * Static, so it needs no instance; it hands this class and the Document to
     * NwDataUtils.documentToObject.
     */
    public static CardListSub fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(CardListSub.class, doc);
    }

    public String getTable() throws NwException {
        return NwDataUtils.getPersistenceTable(CardListSub.class);
    }
}

package com.drasatia.syndication.xml.handler.field;

import com.drasatia.domain.ContentSummary;
import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.UnresolvedRelation;

import java.util.List;
import java.util.Map;

import neo.xredsys.api.ArticleTransaction;
import neo.xredsys.content.type.Field;

import org.apache.commons.lang.Validate;

/**
 * <code>FieldImporter</code> factory which create importers that can handle Article field types.
 * 
 */
public class ContentFieldImporterFactory extends AbstractFieldImporterFactory {

    private final ArticleTransaction mTransaction;

    private final boolean mUpdate;

    private final Map<String, List<ContentSummary>> mInlineRelations;

    private final List<UnresolvedRelation> mInlineUnresolvedRelations;

    /**
     * Create an <code>FieldImporterFactory</code> capable of creating importer object only for
     * articles.
     * 
     * @param pXMLImportConfiguration Import configuration.
     * @param pSAXConfiguration SAX configuration.
     * @param pTransaction Transaction.
     * @param pInlineRelations map of the inline relations.
     * @param pInlineUnresolvedRelations unresolved inline relations.
     * @param pUpdate update flag passed on to the inline relation handlers.
     */
    public ContentFieldImporterFactory(XMLImportConfiguration pXMLImportConfiguration,
                    SAXConfiguration pSAXConfiguration, ArticleTransaction pTransaction,
                    Map<String, List<ContentSummary>> pInlineRelations,
                    List<UnresolvedRelation> pInlineUnresolvedRelations, boolean pUpdate) {
        super(pXMLImportConfiguration, pSAXConfiguration);
        // Only the relations map is checked; the transaction and unresolved-relation list may be
        // null here.
        Validate.notNull(pInlineRelations, "Inline relations map may not be null");
        mTransaction = pTransaction;
        mInlineRelations = pInlineRelations;
        mInlineUnresolvedRelations = pInlineUnresolvedRelations;
        mUpdate = pUpdate;
    }

    @Override
    protected FieldImporter createBasicFieldImporter(Field pField) {
        // XHTML fields get an importer that records inline relations into the shared map and list;
        // every other field uses the default choice.
        if ("application/xhtml+xml".equals(pField.getMimetype())) {
            return new XHTMLBasicFieldImporter(this, pField, mInlineRelations,
                            mInlineUnresolvedRelations, mXMLImportConfiguration, mSAXConfiguration);
        }
        return super.createBasicFieldImporter(pField);
    }

    /**
     * Each call builds a new handler that appends to the given list and shares this factory's
     * transaction and update flag.
     */
    InlineRelationImportHandler createInlineRelationImportHandler(
                    List<ContentSummary> pInlineRelations) {
        return new InlineRelationImportHandler(mXMLImportConfiguration, mSAXConfiguration,
                        mTransaction, pInlineRelations, mUpdate);
    }

}

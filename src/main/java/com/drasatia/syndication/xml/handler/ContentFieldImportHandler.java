package com.drasatia.syndication.xml.handler;

import com.drasatia.domain.ContentSummary;
import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.field.ContentFieldImporterFactory;

import java.util.List;
import java.util.Map;

import neo.xredsys.api.ArticleTransaction;
import neo.xredsys.api.FieldValue;
import neo.xredsys.content.type.ArticleType;

/**
 * Field import handler that reads field definitions from the article type and writes values into
 * the article transaction.
 */
class ContentFieldImportHandler extends AbstractFieldImportHandlerWrapper<ArticleType>
{
	
	/** The transaction created for article */
	private final ArticleTransaction mTransaction;
	
	/**
	 * Constructor
	 * 
	 * @param pImportConfiguration
	 *            the import configuration
	 * @param pSAXConfiguration
	 *            the SAX configuration
	 * @param pTransaction
	 *            the transaction
	 * @param pInlineRelations
	 *            the inline relations
	 * @param pInlineUnresolvedRelations
	 *            the inline unresolved relations
	 * @param pUpdate
	 *            indicate if this content field import handler is for importing in update mode
	 */
	public ContentFieldImportHandler(final XMLImportConfiguration pImportConfiguration,
			final SAXConfiguration pSAXConfiguration, final ArticleTransaction pTransaction,
			final Map<String, List<ContentSummary>> pInlineRelations,
			List<UnresolvedRelation> pInlineUnresolvedRelations, final boolean pUpdate)
	{
		// The factory gets the same transaction, inline relation maps and update flag, so field
		// importers share this handler's state.
		super(new ContentFieldImporterFactory(pImportConfiguration, pSAXConfiguration,
				pTransaction, pInlineRelations, pInlineUnresolvedRelations, pUpdate), 
				pImportConfiguration, pSAXConfiguration);
		mTransaction = pTransaction;
	}
	
	/* (non-Javadoc)
	 * @see com.drasatia.syndication.xml.handler.AbstractFieldImportHandlerWrapper#getFieldDefinition()
	 */
	@Override
	protected ArticleType getFieldDefinition()
	{
		// Field definitions come from the transaction's article type, so the known fields depend
		// on that type.
		return mTransaction.getArticleType();
	}

	@Override
	protected void setFieldValue(final FieldValue pFieldValue)
	{
		// Stores the value under the field name currently being parsed.
		mTransaction.setField(mFieldName, pFieldValue);
	}
}

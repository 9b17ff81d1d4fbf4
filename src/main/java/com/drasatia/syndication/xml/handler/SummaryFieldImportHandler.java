/*
 * Imports one summary field into a ContentSummary, using a field-wrapper handler built with a
 * SummaryFieldImporterFactory. The handler returns the Summary definition given at construction as
 * its field definition. Each FieldValue it is handed is stored as a summary property named by
 * mFieldName.
 */
package com.drasatia.syndication.xml.handler;

import com.drasatia.domain.ContentSummary;
import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.handler.field.SummaryFieldImporterFactory;

import neo.xredsys.api.FieldValue;
import neo.xredsys.content.type.Summary;

class SummaryFieldImportHandler extends
		AbstractFieldImportHandlerWrapper<Summary> {

	/**
	 * Field definition returned by getFieldDefinition.
	 */
	private final Summary mSummaryDefinition;

	/**
	 * Summary that receives the imported values as properties.
	 */
	private final ContentSummary mSummary;

	public SummaryFieldImportHandler(
			final XMLImportConfiguration pImportConfiguration,
			final SAXConfiguration pSAXConfiguration,
			Summary pSummaryDefinition, ContentSummary pSummary) {
		super(new SummaryFieldImporterFactory(pImportConfiguration,
				pSAXConfiguration), pImportConfiguration, pSAXConfiguration);
		mSummaryDefinition = pSummaryDefinition;
		mSummary = pSummary;
	}

	@Override
	protected Summary getFieldDefinition() {
		return mSummaryDefinition;
	}

	@Override
	protected void setFieldValue(FieldValue pFieldValue) {
		mSummary.setProperty(mFieldName, pFieldValue.getValue());

	}

}

/*
 * Turns a content-ref element in an area into a teaser that points at an existing article.
 * createElement finds the article from the element's attributes and builds a content summary with
 * an edit link to it, keeping the article type's summary definition. createChildHandlers then
 * reads both the element and that summary definition: when there is a teaser, option and summary
 * field elements are imported into it; when the article was not found, field elements are consumed
 * and dropped.
 */
package com.drasatia.syndication.xml.handler;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.MIMEType;
import com.drasatia.domain.index.Area;
import com.drasatia.domain.index.Teaser;
import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;
import com.drasatia.syndication.xml.spi.ImportHandlerSpi;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import neo.xredsys.api.Article;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.content.type.ArticleType;
import neo.xredsys.content.type.ContentDescriptorFactory;
import neo.xredsys.content.type.Summary;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class ContentReferenceImportHandler extends AbstractElementImportHandler<Teaser>
{
	
	/**
	 * Summary definition of the referenced article's type, set in createElement and used by
	 * createChildHandlers to import summary fields.
	 */
	private Summary mSummaryDescriptor;
	
	/**
	 * Constructor
	 * 
	 * @param pParentImportHandler
	 *            the parent import handler
	 * @param pImportConfiguration
	 *            the import configuration
	 * @param pSAXConfiguration
	 *            the SAX configuration
	 * @param pParentArea
	 *            the parent area
	 */
	public ContentReferenceImportHandler(final ImportHandler pParentImportHandler,
			final XMLImportConfiguration pImportConfiguration,
			final SAXConfiguration pSAXConfiguration, final Area pParentArea)
	{
		super(pParentImportHandler,
				new AbstractImportHandler.ProviderStub("Drasatia AS", "1.0", "Import's content reference")
				{
					@Override
					public boolean supportsElement(final String pNamespaceURI, final String pLocalName,
							final Attributes pAttributes)
					{
						return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
								&& "content-ref".equals(pLocalName);
					}
				}, pImportConfiguration, pSAXConfiguration, pParentArea);
	}

	@Override
	protected Teaser createElement(final String pNamespaceURI, final String pLocalName,
			final Attributes pAttributes) throws SAXException
	{
		final UniqueArticleReference ref;
		final Article article;
		
		try {
			// A missing article throws NoSuchObjectException and is only a warning; every other
			// failure stops the parse as a SAXException.
			ref = new UniqueArticleReference(this, getAPI().getObjectLoader(), this.mImportConfiguration, pAttributes);
			article = ref.getArticle();
		} catch (NoSuchObjectException e) {
			warning("Article not found; ignoring", e);
			// A null element makes createChildHandlers fall back to the ignoring field handler.
			return null;
		} catch (Exception e) {
			throw new SAXException("Error in retrieving article", e);
		}

		final URI articleURI = article.getHashKey().toURI();
		final ArticleType articleType = article.getArticleType();
		final ContentDescriptorFactory contentDescriptorFactory = this.mImportConfiguration.getContentDescriptorFactory();
		final ContentDescriptor contentDescriptor = 
			contentDescriptorFactory.createContentDescriptorForArticle(articleType, null);
		final ContentDescriptor summaryDescriptor = contentDescriptor.getSummaryDescriptor();
		// The link's MIME type comes from the summary descriptor's content type.
		final String mimeType = MIMEType.getMIMEforContentType(summaryDescriptor.getContentType());
		// An "edit" link to the article's own URI is what ties the teaser to the article.
		final Link contentLink = new Link(articleURI, "edit", mimeType, "");
		final ContentSummary contentSummary = new ContentSummary(summaryDescriptor, contentLink);

		// Must be set whenever a teaser is returned, because createChildHandlers passes it to the
		// summary field handler.
		this.mSummaryDescriptor = articleType.getSummary();
		return new Teaser(contentSummary);
	}

	@Override
	protected List<? extends ImportHandler> createChildHandlers()
	{
		if (mElement == null) {
			// Field elements inside a reference to a missing article still need a handler, so
			// their text is swallowed rather than imported.
			return Arrays.asList(new IgnoreOnlyFieldImportHandler(mProvider, this.mImportConfiguration, this.mSAXConfiguration));
		}
		
		final ContentSummary contentSummary = mElement.getSummary();
		
		final ImportHandler summaryFieldImportHandler = new SummaryFieldImportHandler(this.mImportConfiguration, this.mSAXConfiguration, mSummaryDescriptor, contentSummary);
		
		return Arrays.asList(createOptionImportHandler(), summaryFieldImportHandler);
	}
	
	
	/**
	 * Matches field elements and reports that it takes characters, but handleCharacters does
	 * nothing, so their text is discarded.
	 */
	private class IgnoreOnlyFieldImportHandler extends AbstractImportHandler
	{
		
		/** The field element that we are parsing */
		private static final String FIELD = "field";
		
		public IgnoreOnlyFieldImportHandler(final ImportHandlerSpi pProvider, final XMLImportConfiguration pImportConfiguration,
				final SAXConfiguration pSAXConfiguration)
		{
			super(new AbstractImportHandler.ProviderStub("Drasatia AS", "1.0", "Import's content reference")
			{
				@Override
				public boolean supportsElement(final String pNamespaceURI, final String pLocalName,
						final Attributes pAttributes)
				{
					return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
							&& FIELD.equals(pLocalName);
				}
			}, pImportConfiguration, pSAXConfiguration);
		}

		/* (non-Javadoc)
		 * @see com.drasatia.syndication.xml.handler.AbstractImportHandler#handleCharacters(java.lang.String)
		 */
		@Override
		protected void handleCharacters(final String pText) {}
		
		/* (non-Javadoc)
		 * @see com.drasatia.syndication.xml.handler.AbstractImportHandler#supportsCharacters()
		 */
		@Override
		public boolean supportsCharacters()
		{
			return true;
		}
	}
}

/*
 * Builds one classification tag in a tag structure from a tag element, reading its term, parent
 * term and label from attributes, its description from text, and its aliases from child alias
 * elements. The term is turned into a tag URI when the element starts, text and aliases are
 * gathered while it is open, and the tag is created only when the element ends. A tag whose parent
 * is not yet in the structure is not created here; it is added, together with this handler, to a
 * list shared with the caller so that it can be run again later.
 */
package com.drasatia.syndication.xml.handler;

import com.drasatia.classification.ClassificationURIHelper;
import com.drasatia.classification.Tag;
import com.drasatia.classification.TagStructure;
import com.drasatia.classification.TagURI;
import com.drasatia.common.util.Pair;
import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ClassificationTagImportHandler extends AbstractImportHandler
{
	
	/**
	 * Structure that supplies the URI scheme and receives the new tags.
	 */
	private final TagStructure mTagStructure;	
	/**
	 * Tag URI built from the term attribute; it is checked against the structure when the element
	 * ends.
	 */
	private TagURI mURI;
	/**
	 * Tag URI of the parent, or null when there is no parent-term attribute, which makes the tag a
	 * root tag.
	 */
	private TagURI mParentURI;
	private String mLabel;
	/**
	 * Collects every text callback, because SAX may split one text node over several calls.
	 */
	private StringBuilder mDescription = new StringBuilder();
	private final ClassificationURIHelper mURIHelper;
	
	/**
	 * List containing unresolved tags, each with the handler that creates it once its parent exists
	 * */
	private final List<Pair<TagURI, ClassificationTagImportHandler>> mUnresolvedTags;
	
	
	/**
	 * Filled by the inner alias handler, which writes straight into this outer instance's list.
	 */
	private final List<String> mAliases;	

	
	/**
	 * The unresolved list is kept by reference, not copied, so entries added here are seen by
	 * whoever passed it in.
	 */
	public ClassificationTagImportHandler(final TagStructure pTagStructure, List<Pair<TagURI, ClassificationTagImportHandler>> pUnresolvedTags,
			final XMLImportConfiguration pImportConfiguration, 
			final SAXConfiguration pSAXConfiguration)
	{
		super(new ProviderStub("Drasatia", "1.0", "Header importer")
		{
			@Override
			public boolean supportsElement(final String pNamespaceURI, final String pLocalName,
					final Attributes pAttributes)
			{
				return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
						&& "tag".equals(pLocalName);
			}
		}, pImportConfiguration, pSAXConfiguration);
		mTagStructure = pTagStructure;
		mURIHelper = new ClassificationURIHelper();
		mUnresolvedTags = pUnresolvedTags;
		mAliases = new ArrayList<String>();
	}
	
	
	/* (non-Javadoc)
	 * @see com.drasatia.syndication.xml.handler.AbstractImportHandler#supportsCharacters()
	 */
	@Override
	public boolean supportsCharacters()
	{
		return true;
	}
	
	
	/* (non-Javadoc)
	 * @see com.drasatia.syndication.xml.handler.AbstractImportHandler#handleStartElement(java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	protected void handleStartElement(final String pNamespaceURI, final String pLocalName,
			final Attributes pAttributes)
			throws SAXException
	{
		try {
			// A missing or malformed term is an error, which ends this tag structure.
			mURI = toTagURI(pAttributes.getValue("term"));
			if (mURI == null) {
				throw new URISyntaxException("term", "Missing attribute");
			}
			// A parent term is optional, so a null result here is allowed and means the tag has no
			// parent.
			mParentURI = toTagURI(pAttributes.getValue("parent-term"));
		} catch (URISyntaxException | IllegalArgumentException e) {
			error(e.getMessage(), e);
		}
		
		mLabel = pAttributes.getValue("label");
	}
	
	
	/**
	 * Prefixes the term with the structure's scheme, so scheme "topics" and term "sport" give
	 * "topics:sport". A malformed result makes URI.create throw IllegalArgumentException, which
	 * the caller catches alongside URISyntaxException.
	 */
	private TagURI toTagURI(final String pTerm) throws URISyntaxException
	{
		if (pTerm == null) {
			return null;
		}
		
		return mURIHelper.createTagURI(URI.create(String.format("%s:%s", mTagStructure.getScheme(), pTerm)));
	}


	/* (non-Javadoc)
	 * @see com.drasatia.syndication.xml.handler.AbstractImportHandler#handleCharacters(java.lang.String)
	 */
	@Override
	protected void handleCharacters(final String pText) throws SAXException
	{
		mDescription.append(pText);
	}
	
	
	/* (non-Javadoc)
	 * @see com.drasatia.syndication.xml.handler.AbstractImportHandler#handleEndElement(java.lang.String, java.lang.String)
	 */
	@Override
	protected void handleEndElement(final String pNamespaceURI, final String pLocalName)
			throws SAXException
	{
		
		// TODO: Should we check if the tag is existing, update or not. Currently it will create nonexisting tag
		if (mTagStructure.getTag(mURI.toURI()) == null) {
			// An existing tag with the same URI is left untouched, so a duplicate term creates
			// nothing.
			if (mParentURI != null) {
				final Tag parentTag = mTagStructure.getTag(mParentURI.toURI());
				
				if (parentTag != null) {
					// The accumulated description and all aliases gathered so far go to the new
					// child.
					parentTag.addChildWithAliases(mURI.toURI().toString(), mLabel, mDescription.toString(), mAliases);
				}
				else {
					
					// The parent is not present yet; the structure handler runs this again at its end.
					mUnresolvedTags.add(Pair.of(mURI, this));
				}
			}
			else {
				mTagStructure.createTagWithAliases(mURI.toURI().toString(), mLabel, mDescription.toString(), mAliases);
			}
		}
		
		
	}
	
	/**
	 * Non-static so that handleEndElement can append to the enclosing handler's alias list.
	 */
	class AliasImportHandler extends AbstractImportHandler
	{
	
		private StringBuilder mValue = new StringBuilder();
		
		
		public AliasImportHandler(final XMLImportConfiguration pImportConfiguration, final SAXConfiguration pSAXConfiguration)
		{
			super(new ProviderStub("Drasatia", "1.0", "Header importer")
			{
				@Override
				public boolean supportsElement(final String pNamespaceURI, final String pLocalName,
						final Attributes pAttributes)
				{
					return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
							&& "alias".equals(pLocalName);
				}
			}, pImportConfiguration, pSAXConfiguration);
		}

		@Override
		public boolean supportsCharacters()
		{
			return true;
		}

		@Override
		protected void handleCharacters(final String pText) throws SAXException
		{
			mValue.append(pText);
		}

		@Override
		protected void handleEndElement(final String pNamespaceURI, final String pLocalName)
				throws SAXException
		{
			// TODO: Should we check for uniqueness
			mAliases.add(mValue.toString().trim());
		}
	}


	@Override
	protected List<? extends ImportHandler> createChildHandlers()
	{
		// Alias elements are the only children this handler routes anywhere.
		return Arrays.asList(new AliasImportHandler(mImportConfiguration, mSAXConfiguration));
	}

}

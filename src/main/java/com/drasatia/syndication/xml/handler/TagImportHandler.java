/*
 * Handles an import "tag" element for one article transaction. An action="remove" attribute strips
 * every tag relation from the transaction. An identifier attribute is parsed as a URI, resolved
 * through the tagging registry and added once, optionally with a numeric relevance. Giving both
 * attributes, or an action other than "remove", is reported through error(). An unknown
 * identifier, a malformed identifier or a bad relevance is reported through warning(). The
 * provider stub passed to the superclass decides which elements reach handleStartElement.
 */
package com.drasatia.syndication.xml.handler;

import com.drasatia.classification.MutableTagRelation;
import com.drasatia.classification.Tag;
import com.drasatia.classification.TagRelation;
import com.drasatia.classification.TaggingRegistry;
import com.drasatia.syndication.xml.SAXConfiguration;
import com.drasatia.syndication.xml.XMLImportConfiguration;

import java.net.URI;
import java.net.URISyntaxException;

import neo.xredsys.api.ArticleTransaction;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles tags within an article.
 *
 */
class TagImportHandler extends AbstractImportHandler
{

  /**
   * Resolves an identifier URI to a Tag; a null result is treated as an unknown tag and reported
   * as a warning.
   */
  private final TaggingRegistry mTaggingBackendRegistry;

  /**
   * Transaction of the article being imported; tags are added to it and removed from it directly
   * while elements are handled.
   */
  private final ArticleTransaction mArticleTransaction;

  public TagImportHandler(XMLImportConfiguration pImportConfiguration,
      SAXConfiguration pSAXConfiguration, TaggingRegistry pTaggingBackendRegistry,
      ArticleTransaction pArticleTransaction)
  {
    // The anonymous provider accepts only the local name "tag" in the import namespace; attributes
    // play no part in the match.
    super(new ProviderStub("Example Vendor", "1.0", "Imports Tag")
    {
      @Override
      public boolean supportsElement(String pNamespaceURI, String pLocalName,
          Attributes pAttributes)
      {
        return "http://xmlns.drasatia.com/2009/import".equals(pNamespaceURI)
            && "tag".equals(pLocalName);
      }
    }, pImportConfiguration, pSAXConfiguration);
    mArticleTransaction = pArticleTransaction;
    mTaggingBackendRegistry = pTaggingBackendRegistry;
  }

  @Override
  protected void handleStartElement(String pNamespaceURI, String pLocalName, Attributes pAttributes)
      throws SAXException
  {
    String action = pAttributes.getValue("action");
    String identifier = pAttributes.getValue("identifier");
    // The attributes are mutually exclusive, because one element either clears tags or adds a
    // single tag.
    if (action != null && identifier != null)
    {
      error("Both 'action' and 'identifier' attribute is not allowed together", null);
    }
    else
    {
      if (action != null)
      {
        // The comparison is exact and case-sensitive, so a value such as "Remove" is rejected as
        // an error.
        if (!"remove".equals(action))
        {
          error("Value of the 'action' attribute can be 'remove' only", null);
        }
        else
        {
          if (mLogger.isDebugEnabled())
          {
            mLogger.debug("Action is remove, clearing the list of tags");
          }
          // Tags are removed from the transaction, so elements are order-sensitive: a remove
          // element clears tags added by earlier tag elements, and later elements add tags again.
          for (TagRelation relation : mArticleTransaction.getTags())
          {
            mArticleTransaction.remove(relation.getTag());
          }
        }
      }
      else
      {
        try
        {
          // A malformed identifier throws URISyntaxException, which is caught below as a warning
          // and leaves the article's tags unchanged.
          URI tagIdentifier = new URI(identifier);
          Tag tag = mTaggingBackendRegistry.getTag(tagIdentifier);
          if (tag == null)
          {
            warning("No tag found with identifier: " + identifier, null);
          }
          else
          {
            // A second element with the same identifier only logs a warning, so the first relation
            // and its relevance are kept.
            if (mArticleTransaction.has(tag))
            {
              mLogger
                  .warn("Tag with identifier '" + identifier + "' already added. "
                      + "Tag will not be added twice");
            }
            else
            {
              if (mLogger.isDebugEnabled())
              {
                mLogger.debug("Adding tag: " + tag);
              }
              String relevance = pAttributes.getValue("relevance");
              // The relation is added before relevance is parsed, so the tag stays attached even
              // when the relevance turns out to be invalid.
              MutableTagRelation relation = mArticleTransaction.add(tag);
              if (StringUtils.isNotBlank(relevance))
              {
                // A non-numeric relevance such as "high" is warned about and the default kept.
                try
                {
                  // For example, relevance="0.75" sets 0.75; a missing or blank value skips this
                  // step and keeps the relation's default.
                  relation.setRelevance(Double.parseDouble(relevance));
                }
                catch (NumberFormatException e)
                {
                  warning("Invalid relevance: " + relevance, e);
                }
              }
            }
          }
        }
        catch (URISyntaxException e)
        {
          warning("Invalid tag identifier: " + identifier, e);
        }
      }
    }
  }

}

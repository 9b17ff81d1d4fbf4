package com.drasatia.syndication.xml.handler.field;

import com.drasatia.domain.ContentSummary;
import com.drasatia.syndication.xml.handler.ImportHandler;

/**
 * Importer for <code>inline relations</code>.
 * 
 */
public interface InlineImportHandler extends ImportHandler {

    /**
     * To get most recent relation, that was processed.
     * 
     * @return a {@link ContentSummary} of the related content. <code>Null</code> if no such
     *         relation is available.
     */
    ContentSummary getMostRecentContentSummary();

    /**
     * To determine whether the inline relation imported was an image.
     * 
     * @return <code>True</code> indicates yes, else false.
     */
    boolean isImageRelation();

    /**
     * Get the text to be associated with the inline relation. When the relation is an article, title
     * could be used as the link text.
     * 
     * @return the text associated with inline relation. <code>NULL</code> if no such text is
     *         available.
     */
    String getRelationText();

}

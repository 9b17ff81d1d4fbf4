package com.drasatia.syndication.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

import neo.xredsys.api.Article;
import neo.xredsys.api.IOObject;
import neo.xredsys.api.IOObjectImpl;
import neo.xredsys.api.ReferenceEntity;

import org.apache.commons.lang.StringUtils;

/**
 * Export writer that puts each object in its own file under the base URI, which must be a file:
 * URI.
 */
public class FileExportWriter extends AbstractExportWriter {

    protected OutputStream getOutputStream(final IOObject pObject,
                                           final URI pBaseURI) 
            throws IOException, ExportException {
        File base = new File(pBaseURI);
        
        // Set default if nothing can be found.
        String id ="";
        if (pObject instanceof Article) {
            Article article = (Article) pObject; 
            // Staged articles get a "_staged" suffix so they do not overwrite the published copy,
            // e.g. "123_staged"; without a source id the numeric id is used, as below.
            id = StringUtils.defaultIfBlank(article.getSourceId(), String.valueOf(article.getId()))
                    + (article.isStaged() ? ("_staged") : "");
        }
        else if (pObject instanceof ReferenceEntity) {
            ReferenceEntity referenceEntity = (ReferenceEntity) pObject;
            id = referenceEntity.getSourceId();
        }

        // Falls back to the numeric object id when no source id is known or it is blank.
        if (StringUtils.isBlank(id)) {
            id = String.valueOf(pObject.getId());
        }

        // File name is type, underscore, id, e.g. "article_123.xml"; an existing file is
        // overwritten.
        File file = new File(base, 
                             IOObjectImpl.objectTypeAsString(pObject.getObjectType())+
                             "_"+
                             id+
                             ".xml");

        mLogger.debug("Writing to file "+file);

        return new FileOutputStream(file);

    }
}

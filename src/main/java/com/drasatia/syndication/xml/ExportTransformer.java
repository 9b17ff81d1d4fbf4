/*
 * Applies an XSLT stylesheet, chosen by the exported object's type name, to the object's XOM
 * document and streams the result to the caller. The public transform looks for "<type>.xsl" in
 * the configured template directory and compiles it, reusing compiled stylesheets when the
 * configuration enables caching. It then serializes the document to text and transforms it into
 * the output stream. It returns false when no stylesheet file exists for that type.
 */
package com.drasatia.syndication.xml;

import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import neo.xredsys.api.IOObject;
import neo.xredsys.api.IOObjectImpl;

import nu.xom.Document;

import org.apache.log4j.Logger;

public class ExportTransformer {

  /**
   * Compiled stylesheets keyed by absolute .xsl path; entries are added only when caching is
   * enabled and are never removed here.
   */
  Map<String,Templates> mStyleSheets = 
    new HashMap<String,Templates>();

  protected Logger mLogger = Logger.getLogger(getClass());

  public ExportTransformer() {
  }

  public boolean transform(final ExportConfiguration pConfiguration, 
                           final IOObject pObject,
                           final Document pDocument, 
                           final OutputStream pOut) {
    String objectType =
      IOObjectImpl.objectTypeAsString(pObject.getObjectType());

    boolean wasTransformed = false;
    long start = System.currentTimeMillis();

    try {
      final Templates styleSheet = 
        getStyleSheet(pConfiguration, pObject, objectType);
      
      // A null stylesheet means no file exists for this type, so nothing is written and false is
      // returned.
      if (styleSheet != null) {
        transform(styleSheet, pDocument, pOut);
        wasTransformed = true;
      }

    } catch (final TransformerException te) {
      mLogger.warn("Error while transforming object " + objectType + ": " + 
                    te);
      if (mLogger.isDebugEnabled()) {
        mLogger.debug("", te); 
      }

      // Compile and transform failures are logged, then rethrown as ExportException carrying the
      // object id; since no throws clause is declared, ExportException is unchecked.
      throw new ExportException(te.getMessage(), pObject.getId());

    }

    if (mLogger.isDebugEnabled()) {
      final long end = System.currentTimeMillis();
      mLogger.debug("Transforming xml used " + (end - start) + "ms.");
    }

    return wasTransformed;
  }
      
  private Templates getStyleSheet(final ExportConfiguration pConfiguration, 
                                  final IOObject pObject,
                                  final String pObjectType)
    throws TransformerConfigurationException {

    String template = pConfiguration.getTemplateDirectory();

    // For example, type "article" resolves to "<templateDirectory>/article.xsl".
    File xslFile = new File(template, pObjectType + ".xsl");
    Templates styleSheet = null;

    if (xslFile.exists()) {
      String xsl = xslFile.getAbsolutePath();
      if (pConfiguration.isCache()) {
        // Once cached, the compiled stylesheet is reused, so later edits to the .xsl file are not
        // picked up by this instance.
        styleSheet = mStyleSheets.get(xsl);
      }
      
      if (styleSheet == null) {
        TransformerFactory transformerFactory =
          TransformerFactory.newInstance();
        styleSheet = transformerFactory.newTemplates(new StreamSource(xsl));
        
        if (pConfiguration.isCache()) {
          mStyleSheets.put(xsl, styleSheet);
        }
      }
    }

    return styleSheet;
  }

  private void transform(final Templates pStyleSheet, 
                         final Document pDocument,
                         final OutputStream pWriterOutput)
    throws TransformerException {

    // Templates can be reused, but a fresh Transformer is created for each call.
    final Transformer transformer = pStyleSheet.newTransformer();
    // The XOM document is serialized to a string with toXML and parsed again as the transform
    // input.
    transformer.transform(
        new StreamSource(new StringReader(pDocument.toXML())),
        new StreamResult(pWriterOutput));
  }
}

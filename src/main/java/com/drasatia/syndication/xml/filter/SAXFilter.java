package com.drasatia.syndication.xml.filter;

import java.util.Map;

import org.xml.sax.ContentHandler;

/**
 * A contract for pluggable SAX filters
 */
public interface SAXFilter {

    /**
     * Returns a new filter when it is to be installed in an XML filter chain. The
     * returned ContentHandler should call methods on the next content handler
     * provided as a parameter.
     * 
     * @param pNext
     *            The next ContentHandler in the callback chain. This can be
     *            another filter, a parser etc..
     * @param pParameters
     *            These can be any kind of parameters depending on the chain
     *            context it is constructing.
     */
    public ContentHandler filter(ContentHandler pNext, Map<Object,Object> pParameters);
}

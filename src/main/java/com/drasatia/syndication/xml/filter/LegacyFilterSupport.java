package com.drasatia.syndication.xml.filter;

import java.io.InputStream;

/**
 * <p>
 * Straw filter to adapt the old PreFilter interface to the new StreamFilter
 * interface. That way, any implemented filter following the old PreFilter
 * approach can be plugged into the Spring configuration as one normally would.
 * The resulting coupling is:
 * </p>
 * 
 * <pre>
 * &lt;bean class=&quot;com.drasatia.syndication.xml.filter.IPTCPreFilter&quot; /&gt;
 * &lt;bean class=&quot;com.drasatia.syndication.xml.filter.LegacyFilterSupport&quot;&gt;
 *     &lt;property name=&quot;filter&quot; ref=&quot;IPTCPreFilter&quot; /&gt;
 * &lt;/bean&gt;
 * 
 * &lt;bean id=&quot;MyXMLFeedClient&quot; class=&quot;com.drasatia.syndication.xml.imp.feedclient.SpringIntegratedXMLFeedClientServiceBean&quot;&gt;
 *   &lt;!-- using a regular URL as input for the LegacyFilterSupport --&gt;
 *   &lt;property name=&quot;url&quot; value=&quot;http://localhost:8080/import/example.xml&quot; /&gt;
 *   &lt;property name=&quot;streamFilter&quot; ref=&quot;LegacyFilterSupport&quot; /&gt;
 * &lt;/bean&gt;
 * </pre>
 * 
 * <p>
 * The old PreFilter approach requires the whole stream to be consumed into a
 * temporary byte array upfront, so prefer implementing {@link StreamFilter}
 * directly.
 * </p>
 */
public class LegacyFilterSupport implements StreamFilter {

	/**
	 * Must be set before the stream returned by filter() is first read; the stream constructor
	 * rejects a null filter.
	 */
	private PreFilter mFilter;

	/*
	 * (non-Javadoc)
	 * @see com.drasatia.syndication.xml.filter.StreamFilter#filter(java.io.InputStream)
	 */
	public InputStream filter(InputStream pStream) {
		// Each call wraps its input in a new stream, so one adapter can serve several inputs in
		// turn.
		return new LegacyFilterSupportStream(pStream, mFilter);
	}

	/**
	 * @param pFilter
	 *            the PreFilter to set
	 */
	public void setFilter(PreFilter pFilter) {
		mFilter = pFilter;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Includes the wrapped filter, so configuration logs show which PreFilter is in use.
		return getClass().getSimpleName() + ": " + mFilter;
	}

}

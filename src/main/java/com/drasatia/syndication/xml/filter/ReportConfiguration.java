package com.drasatia.syndication.xml.filter;

/**
 * This bean configures the XML import report.
 * 
 */
public class ReportConfiguration {

	/**
	 * No default; a null name is left for the report code to handle.
	 */
	private String mFilename;

	private String mSubject = "XML Import Report";

	private String mRecipients;

	private String mBoilerplate = "An automatic report from the XML import.";

	/**
	 * Enabled unless set false, so a bare bean definition produces reports.
	 */
	private boolean mEnabled = true;

	/**
	 * Off by default, like the attachment flag below.
	 */
	private boolean mIncludeStatistics;

	private boolean mIncludeAttachment;

	/**
	 * Default 1024; the unit is defined by the code that reads this value.
	 */
	private long mMaxAttachmentSize = 1024;

	/**
	 * On by default; turn it off for shorter reports.
	 */
	private boolean mIncludeStackTrace = true;

	private String mReportXslFilename;

	/**
	 * @param pFilename the filename to set
	 */
	public void setFilename(String pFilename) {
		this.mFilename = pFilename;
	}

	/**
	 * @return the filename
	 */
	public String getFilename() {
		return this.mFilename;
	}

	/**
	 * @param pReportXslFilename
	 *            the reportXslFilename to set
	 */
	public void setReportXslFilename(String pReportXslFilename) {
		this.mReportXslFilename = pReportXslFilename;
	}

    public String getReportXslFilename() {
        return mReportXslFilename;
    }

    /**
	 * @param pRecipients the recipients to set
	 */
	public void setRecipients(String pRecipients) {
		this.mRecipients = pRecipients;
	}

	/**
	 * @return the recipients
	 */
	public String getRecipients() {
		return this.mRecipients;
	}

	/**
	 * @param pSubject the subject to set
	 */
	public void setSubject(String pSubject) {
		this.mSubject = pSubject;
	}

	/**
	 * @return the subject
	 */
	public String getSubject() {
		return this.mSubject;
	}

	/**
	 * @param pBoilerplate the statistics-boilplate to set
	 */
	public void setBoilerplate(String pBoilerplate) {
		this.mBoilerplate = pBoilerplate;
	}

	/**
	 * @return the statistics-boilplate
	 */
	public String getBoilerplate() {
		return this.mBoilerplate;
	}

	/**
	 * Enables the report. Default: true.
	 * @param pEnabled
	 */
	public void setEnabled(boolean pEnabled) {
		mEnabled = pEnabled;
	}

	/**
	 * @return true if the report is enabled.
	 */
	public boolean isEnabled() {
		return mEnabled;
	}

	/**
	 * @param pIncludeStatistics the includeStatistics to set
	 */
	public void setIncludeStatistics(boolean pIncludeStatistics) {
		this.mIncludeStatistics = pIncludeStatistics;
	}

	/**
	 * @return the includeStatistics
	 */
	public boolean isIncludeStatistics() {
		return this.mIncludeStatistics;
	}

	/**
	 * Whether or not the attachment should be included
	 * 
	 * @return true if an attachment should be included. Default false.
	 */
	public boolean isIncludeAttachment() {
		return mIncludeAttachment;
	}

	/**
	 * Set the attachment to be included.
	 * 
	 * @param pIncludeAttachment
	 */
	public void setIncludeAttachment(boolean pIncludeAttachment) {
		this.mIncludeAttachment = pIncludeAttachment;
	}

	/**
	 * @return the maximum size of the attachment.
	 */
	public long getMaxAttachmentSize() {
		return mMaxAttachmentSize;
	}

	/**
	 * Set the maximum size of the attachment.
	 * 
	 * @param pMaxAttachmentSize
	 */
	public void setMaxAttachmentSize(long pMaxAttachmentSize) {
		this.mMaxAttachmentSize = pMaxAttachmentSize;
	}

	/**
	 * Whether or not to include stack traces. Default true.
	 * 
	 * @return true if stack traces are included
	 */
	public boolean isIncludeStackTrace() {
		return mIncludeStackTrace;
	}

	/**
	 * Set whether to include stacktraces or not.
	 * 
	 * @param pIncludeStackTrace
	 */
	public void setIncludeStackTrace(boolean pIncludeStackTrace) {
		this.mIncludeStackTrace = pIncludeStackTrace;
	}

	/**
	 * Empty; the bean needs no setup after its properties are set.
	 */
	public void doStartService() {
	}

}

<?xml version="1.0" encoding="UTF-8"?>
<!-- The plain-text body of the import reports (ImportReporter), when no report stylesheet is set. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>
  <xsl:template match="/import-report">
    <xsl:value-of select="boilerplate"/>
    <xsl:text>&#10;&#10;Result: </xsl:text><xsl:value-of select="@result"/>
    <xsl:text>&#10;File: </xsl:text><xsl:value-of select="file/@path"/>
    <xsl:text>&#10;Message: </xsl:text><xsl:value-of select="message"/>
    <xsl:text>&#10;</xsl:text>
    <xsl:for-each select="statistics">
      <xsl:text>&#10;Statistics (</xsl:text><xsl:value-of select="@running-time"/>
      <xsl:text> ms, </xsl:text><xsl:value-of select="@message-count"/><xsl:text> messages):&#10;</xsl:text>
      <xsl:for-each select="context">
        <xsl:value-of select="concat('  ', @type, ': started ', @started, ', finished ', @finished,
            ', succeeded ', @success, ', failed ', @failure, '&#10;')"/>
      </xsl:for-each>
    </xsl:for-each>
    <xsl:for-each select="stack-trace">
      <xsl:value-of select="concat('&#10;', @message, '&#10;', ., '&#10;')"/>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>

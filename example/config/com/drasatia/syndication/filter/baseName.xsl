<?xml version="1.0" encoding="UTF-8"?>
<!-- The named template baseName: the file name of $systemId up to its first dot; included by nitf.xsl and iptc.xsl. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template name="baseName">
    <xsl:param name="path" select="$systemId"/>
    <xsl:choose>
      <xsl:when test="contains($path, '/')">
        <xsl:call-template name="baseName"><xsl:with-param name="path" select="substring-after($path, '/')"/></xsl:call-template>
      </xsl:when>
      <xsl:otherwise><xsl:value-of select="substring-before($path, '.')"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>

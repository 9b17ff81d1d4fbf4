<?xml version="1.0" encoding="UTF-8"?>
<!-- A NITF story as an import article, with the file's base name as its source id. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns="http://xmlns.drasatia.com/2009/import">
  <xsl:param name="systemId"/>
  <xsl:template match="/nitf">
    <drasatia version="2.0">
      <article source="nitf" type="news">
        <xsl:attribute name="sourceid"><xsl:call-template name="baseName"/></xsl:attribute>
        <field name="title"><xsl:value-of select="body/body.head/hedline/hl1"/></field>
        <field name="body"><xsl:for-each select="body/body.content/p"><p><xsl:value-of select="."/></p></xsl:for-each></field>
      </article>
    </drasatia>
  </xsl:template>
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

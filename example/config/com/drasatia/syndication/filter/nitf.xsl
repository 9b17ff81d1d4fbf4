<?xml version="1.0" encoding="UTF-8"?>
<!-- A NITF story as an import article, with the file's base name as its source id. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns="http://xmlns.drasatia.com/2009/import">
  <xsl:include href="baseName.xsl"/>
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
</xsl:stylesheet>

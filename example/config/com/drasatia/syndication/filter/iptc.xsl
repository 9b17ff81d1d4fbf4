<?xml version="1.0" encoding="UTF-8"?>
<!-- The IPTC records of an image as an import article, with the file's base name as its source id. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns="http://xmlns.drasatia.com/2009/import">
  <xsl:include href="baseName.xsl"/>
  <xsl:param name="systemId"/>
  <xsl:template match="/iptc">
    <drasatia version="2.0">
      <article source="iptc" type="news">
        <xsl:attribute name="sourceid"><xsl:call-template name="baseName"/></xsl:attribute>
        <field name="title"><xsl:value-of select="property[@name='HEADLINE']"/></field>
        <field name="body"><p><xsl:value-of select="property[@name='CAPTIONABSTRACT']"/></p></field>
      </article>
    </drasatia>
  </xsl:template>
</xsl:stylesheet>

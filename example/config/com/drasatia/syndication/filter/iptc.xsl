<?xml version="1.0" encoding="UTF-8"?>
<!-- The IPTC records of an image as an import article; the file's system id is its source id. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns="http://xmlns.drasatia.com/2009/import">
  <xsl:param name="systemId"/>
  <xsl:template match="/iptc">
    <drasatia version="2.0">
      <article source="iptc" sourceid="{$systemId}" type="news">
        <field name="title"><xsl:value-of select="property[@name='HEADLINE']"/></field>
        <field name="body"><p><xsl:value-of select="property[@name='CAPTIONABSTRACT']"/></p></field>
      </article>
    </drasatia>
  </xsl:template>
</xsl:stylesheet>

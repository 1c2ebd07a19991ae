<?xml version="1.0" encoding="UTF-8"?>
<!-- XSL-FO to HTML for the document preview of the cabinet: the file the portal property
     rentario.fo2html-xsl names (DoceDocRenderer, TARGET_HTML). Blocks, inlines, tables, lists and
     images of the page flows; page headers and footers are left out. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:variable name="css" select="'|text-align|font-weight|font-style|font-size|font-family|color|background-color|margin-left|margin-right|margin-top|margin-bottom|padding|text-indent|'"/>

  <xsl:template match="/">
    <html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/></head>
      <body><xsl:apply-templates select="//fo:flow"/></body></html>
  </xsl:template>

  <xsl:template name="style">
    <xsl:variable name="s"><xsl:for-each select="@*[contains($css, concat('|', local-name(), '|'))]">
      <xsl:value-of select="local-name()"/>:<xsl:value-of select="."/>;</xsl:for-each></xsl:variable>
    <xsl:if test="$s != ''"><xsl:attribute name="style"><xsl:value-of select="$s"/></xsl:attribute></xsl:if>
  </xsl:template>

  <xsl:template match="fo:block|fo:block-container|fo:list-block">
    <div><xsl:call-template name="style"/><xsl:apply-templates/></div>
  </xsl:template>
  <xsl:template match="fo:inline|fo:basic-link">
    <span><xsl:call-template name="style"/><xsl:apply-templates/></span>
  </xsl:template>
  <xsl:template match="fo:list-item">
    <div><xsl:apply-templates select="fo:list-item-label"/><xsl:text> </xsl:text><xsl:apply-templates select="fo:list-item-body"/></div>
  </xsl:template>
  <xsl:template match="fo:list-item-label|fo:list-item-body">
    <span><xsl:apply-templates/></span>
  </xsl:template>
  <xsl:template match="fo:table">
    <table border="1" cellspacing="0" cellpadding="3"><xsl:apply-templates select="*/fo:table-row"/></table>
  </xsl:template>
  <xsl:template match="fo:table-row">
    <tr><xsl:apply-templates select="fo:table-cell"/></tr>
  </xsl:template>
  <xsl:template match="fo:table-cell">
    <td valign="top">
      <xsl:if test="@number-columns-spanned"><xsl:attribute name="colspan"><xsl:value-of select="@number-columns-spanned"/></xsl:attribute></xsl:if>
      <xsl:if test="@number-rows-spanned"><xsl:attribute name="rowspan"><xsl:value-of select="@number-rows-spanned"/></xsl:attribute></xsl:if>
      <xsl:call-template name="style"/><xsl:apply-templates/></td>
  </xsl:template>
  <xsl:template match="fo:external-graphic">
    <img src="{translate(substring-before(substring-after(@src, '('), ')'), &quot;'&quot;, '')}"/>
  </xsl:template>
  <xsl:template match="fo:leader"><xsl:text> </xsl:text></xsl:template>
  <xsl:template match="fo:page-number|fo:page-number-citation|fo:footnote-body"/>
</xsl:stylesheet>

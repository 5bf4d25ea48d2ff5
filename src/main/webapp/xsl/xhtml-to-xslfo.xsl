<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns the page that TelnebexTableModel (or the area profiler) writes into XSL-FO for Apache FOP
  (OutputServlet.createPDF). The page is
    <html><before>header</before><after>footer</after><content>tables, images, notes</content></html>
  with tables as PDFTableGenerator writes them: table(@cols widths, @font-size, @space-after) holding
  an optional tableheader and rows of td(@colspan, @rowspan, @align, @background-color, @border).
  Other marks: pb (page break), img(@src), header(@href, @width: the logo), pageNumberSequence,
  caption, markings and legend (tables), footer, metadata (HTML), b, i, sup, h3, h4, div, center,
  map (the map image beside its legend).
  A4 landscape; FOP's base-14 font Helvetica.
  Parameters: baseurl (the server's address, unused: image URLs are absolute), body.margin.top.
-->
<xsl:stylesheet version="2.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:fo="http://www.w3.org/1999/XSL/Format">

  <xsl:param name="baseurl" select="''"/>
  <xsl:param name="body.margin.top" select="'1.5cm'"/>

  <xsl:template match="/">
    <fo:root font-family="Helvetica" font-size="8pt">
      <fo:layout-master-set>
        <fo:simple-page-master master-name="page" page-width="297mm" page-height="210mm"
            margin-top="8mm" margin-bottom="8mm" margin-left="10mm" margin-right="10mm">
          <fo:region-body margin-top="{$body.margin.top}" margin-bottom="1.5cm"/>
          <fo:region-before extent="{$body.margin.top}"/>
          <fo:region-after extent="1.4cm"/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="page">
        <fo:static-content flow-name="xsl-region-before">
          <xsl:apply-templates select="*/before/node()" mode="block"/>
          <fo:block/>
        </fo:static-content>
        <fo:static-content flow-name="xsl-region-after">
          <xsl:apply-templates select="*/after/node()" mode="block"/>
          <fo:block/>
        </fo:static-content>
        <fo:flow flow-name="xsl-region-body">
          <xsl:apply-templates select="*/content/node()" mode="block"/>
          <fo:block/>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>

  <!-- Where blocks are expected: text and inline marks get a block of their own. -->
  <xsl:template match="text()" mode="block">
    <xsl:if test="normalize-space(.) != ''">
      <fo:block><xsl:value-of select="."/></fo:block>
    </xsl:if>
  </xsl:template>

  <xsl:template match="*" mode="block">
    <fo:block><xsl:apply-templates select="."/></fo:block>
  </xsl:template>

  <!-- Tables -->
  <xsl:template match="table|markings|legend">
    <fo:table table-layout="fixed">
      <xsl:if test="not(normalize-space(@cols))">
        <xsl:attribute name="width">100%</xsl:attribute>
      </xsl:if>
      <xsl:if test="@font-size">
        <xsl:attribute name="font-size" select="@font-size"/>
      </xsl:if>
      <xsl:attribute name="space-after" select="if (@space-after) then @space-after else '6pt'"/>
      <xsl:for-each select="tokenize(normalize-space(@cols), ' ')">
        <fo:table-column column-width="{.}"/>
      </xsl:for-each>
      <xsl:if test="tableheader/tr">
        <fo:table-header>
          <xsl:apply-templates select="tableheader/tr"/>
        </fo:table-header>
      </xsl:if>
      <fo:table-body>
        <xsl:apply-templates select="tr"/>
        <xsl:if test="not(tr)">
          <fo:table-row><fo:table-cell><fo:block/></fo:table-cell></fo:table-row>
        </xsl:if>
      </fo:table-body>
    </fo:table>
  </xsl:template>

  <xsl:template match="tr">
    <fo:table-row>
      <xsl:apply-templates select="td|th"/>
      <xsl:if test="not(td|th)">
        <fo:table-cell><fo:block/></fo:table-cell>
      </xsl:if>
    </fo:table-row>
  </xsl:template>

  <xsl:template match="td|th">
    <fo:table-cell padding="1pt">
      <xsl:if test="number(@colspan) &gt; 1">
        <xsl:attribute name="number-columns-spanned" select="@colspan"/>
      </xsl:if>
      <xsl:if test="number(@rowspan) &gt; 1">
        <xsl:attribute name="number-rows-spanned" select="@rowspan"/>
      </xsl:if>
      <xsl:if test="@background-color">
        <xsl:attribute name="background-color" select="@background-color"/>
      </xsl:if>
      <xsl:if test="@border">
        <xsl:attribute name="border" select="@border"/>
      </xsl:if>
      <fo:block>
        <xsl:if test="@align">
          <xsl:attribute name="text-align" select="if (@align = 'right') then 'end' else @align"/>
        </xsl:if>
        <xsl:if test="self::th">
          <xsl:attribute name="font-weight">bold</xsl:attribute>
        </xsl:if>
        <xsl:apply-templates/>
      </fo:block>
    </fo:table-cell>
  </xsl:template>

  <xsl:template match="caption">
    <fo:block font-weight="bold" space-before="6pt"><xsl:apply-templates/></fo:block>
  </xsl:template>

  <!-- Blocks -->
  <xsl:template match="h1|h2|h3|h4|h5">
    <fo:block font-weight="bold" space-after="3pt">
      <xsl:attribute name="font-size" select="if (self::h1) then '14pt' else if (self::h2) then '12pt' else if (self::h3) then '11pt' else '9pt'"/>
      <xsl:apply-templates/>
    </fo:block>
  </xsl:template>

  <xsl:template match="center">
    <fo:block text-align="center"><xsl:apply-templates/></fo:block>
  </xsl:template>

  <xsl:template match="pb">
    <fo:block break-after="page"/>
  </xsl:template>

  <xsl:template match="img">
    <fo:block space-after="6pt">
      <fo:external-graphic src="url('{@src}')" content-width="scale-down-to-fit" content-height="scale-down-to-fit"
          width="100%" height="150mm" scaling="uniform"/>
    </fo:block>
  </xsl:template>

  <xsl:template match="header">
    <fo:block text-align="end">
      <fo:external-graphic src="url('{@href}')" content-width="{@width}" scaling="uniform"/>
    </fo:block>
  </xsl:template>

  <xsl:template match="div|p|footer|metadata|content|ul|ol|li|dl|dt|dd|pre|blockquote">
    <fo:block>
      <xsl:if test="self::p or self::footer or self::metadata">
        <xsl:attribute name="space-before">4pt</xsl:attribute>
      </xsl:if>
      <xsl:apply-templates/>
    </fo:block>
  </xsl:template>

  <!-- Inline marks -->
  <xsl:template match="b|strong">
    <fo:inline font-weight="bold"><xsl:apply-templates/></fo:inline>
  </xsl:template>

  <xsl:template match="i|em">
    <fo:inline font-style="italic"><xsl:apply-templates/></fo:inline>
  </xsl:template>

  <xsl:template match="sup">
    <fo:inline baseline-shift="super" font-size="smaller"><xsl:apply-templates/></fo:inline>
  </xsl:template>

  <xsl:template match="span|a|font">
    <fo:inline><xsl:apply-templates/></fo:inline>
  </xsl:template>

  <xsl:template match="br">
    <fo:block/>
  </xsl:template>

  <xsl:template match="pageNumberSequence">
    <fo:page-number/>
  </xsl:template>

  <!-- A map (PDFMapGenerator): map(@first-column) holds mapimg(@src, @width, @height, borders) and
       maplegend(borders) › maplegendtable(@cols) › maplegendheading and legendrow › legendcell
       (borders), a cell holding a maplegendimg(@src) swatch or the text of a group. The image is
       beside the legend, the legend's text column takes the rest of the width. -->
  <xsl:template match="map">
    <fo:table table-layout="fixed" width="100%" space-after="6pt">
      <fo:table-column column-width="{@first-column}"/>
      <fo:table-column column-width="proportional-column-width(1)"/>
      <fo:table-body>
        <fo:table-row>
          <fo:table-cell><fo:block><xsl:apply-templates select="mapimg"/></fo:block></fo:table-cell>
          <fo:table-cell><xsl:apply-templates select="maplegend"/><fo:block/></fo:table-cell>
        </fo:table-row>
      </fo:table-body>
    </fo:table>
  </xsl:template>

  <xsl:template match="mapimg">
    <fo:external-graphic src="url('{@src}')" width="{@width}" height="{@height}" content-width="scale-to-fit"
        content-height="scale-to-fit" scaling="uniform">
      <xsl:copy-of select="@border-color|@border-style|@border-width"/>
    </fo:external-graphic>
  </xsl:template>

  <xsl:template match="maplegend">
    <fo:block padding="2pt">
      <xsl:copy-of select="@border-color|@border-style|@border-width"/>
      <xsl:apply-templates/>
    </fo:block>
  </xsl:template>

  <xsl:template match="maplegendtable">
    <fo:table table-layout="fixed" width="100%">
      <fo:table-column column-width="{tokenize(normalize-space(@cols), ' ')[1]}"/>
      <fo:table-column column-width="proportional-column-width(1)"/>
      <fo:table-body>
        <xsl:if test="maplegendheading">
          <fo:table-row>
            <fo:table-cell number-columns-spanned="2" padding="1pt">
              <fo:block font-weight="bold"><xsl:apply-templates select="maplegendheading/node()"/></fo:block>
            </fo:table-cell>
          </fo:table-row>
        </xsl:if>
        <xsl:apply-templates select="legendrow"/>
        <xsl:if test="not(maplegendheading|legendrow)">
          <fo:table-row><fo:table-cell><fo:block/></fo:table-cell></fo:table-row>
        </xsl:if>
      </fo:table-body>
    </fo:table>
  </xsl:template>

  <xsl:template match="legendrow">
    <fo:table-row>
      <xsl:apply-templates select="legendcell"/>
    </fo:table-row>
  </xsl:template>

  <xsl:template match="legendcell">
    <fo:table-cell padding="1pt">
      <xsl:copy-of select="@border-color|@border-style|@border-width"/>
      <fo:block><xsl:apply-templates/></fo:block>
    </fo:table-cell>
  </xsl:template>

  <xsl:template match="maplegendimg">
    <fo:external-graphic src="url('{@src}')" width="10pt" height="10pt" content-width="scale-to-fit"
        content-height="scale-to-fit" scaling="uniform"/>
  </xsl:template>

  <!-- Anything else: its content. -->
  <xsl:template match="*">
    <xsl:apply-templates/>
  </xsl:template>

</xsl:stylesheet>

<?xml version="1.0" encoding="UTF-8"?>
<!--
  The DDI codebook of a study as an HTML page (mode=transform&format=html, XmlSerializer):
  the study description, the data files, the variable groups and each variable with its
  categories. Elements are matched by local name, so a codebook with or without the DDI
  namespace is read alike.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8" indent="yes"/>

  <xsl:template match="/">
    <xsl:variable name="study" select="*[local-name()='codeBook']/*[local-name()='stdyDscr']"/>
    <html>
      <head>
        <title><xsl:value-of select="$study/*[local-name()='citation']/*[local-name()='titlStmt']/*[local-name()='titl']"/></title>
      </head>
      <body>
        <h1><xsl:value-of select="$study/*[local-name()='citation']/*[local-name()='titlStmt']/*[local-name()='titl']"/></h1>
        <table class="study">
          <xsl:call-template name="row"><xsl:with-param name="label">Subtitle</xsl:with-param><xsl:with-param name="nodes" select="$study//*[local-name()='subTitl']"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="label">Identifier</xsl:with-param><xsl:with-param name="nodes" select="$study//*[local-name()='IDNo']"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="label">Authors</xsl:with-param><xsl:with-param name="nodes" select="$study//*[local-name()='AuthEnty']"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="label">Producer</xsl:with-param><xsl:with-param name="nodes" select="$study//*[local-name()='producer']"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="label">Distributor</xsl:with-param><xsl:with-param name="nodes" select="$study//*[local-name()='distrbtr']"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="label">Distribution date</xsl:with-param><xsl:with-param name="nodes" select="$study//*[local-name()='distDate']"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="label">Series</xsl:with-param><xsl:with-param name="nodes" select="$study//*[local-name()='serName']"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="label">Version</xsl:with-param><xsl:with-param name="nodes" select="$study//*[local-name()='version']"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="label">Keywords</xsl:with-param><xsl:with-param name="nodes" select="$study//*[local-name()='keyword']"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="label">Topics</xsl:with-param><xsl:with-param name="nodes" select="$study//*[local-name()='topcClas']"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="label">Abstract</xsl:with-param><xsl:with-param name="nodes" select="$study//*[local-name()='abstract']"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="label">Time period</xsl:with-param><xsl:with-param name="nodes" select="$study//*[local-name()='timePrd']"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="label">Dates of collection</xsl:with-param><xsl:with-param name="nodes" select="$study//*[local-name()='collDate']"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="label">Geographic coverage</xsl:with-param><xsl:with-param name="nodes" select="$study//*[local-name()='geogCover']"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="label">Geographic unit</xsl:with-param><xsl:with-param name="nodes" select="$study//*[local-name()='geogUnit']"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="label">Unit of analysis</xsl:with-param><xsl:with-param name="nodes" select="$study//*[local-name()='anlyUnit']"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="label">Universe</xsl:with-param><xsl:with-param name="nodes" select="$study//*[local-name()='universe']"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="label">Kind of data</xsl:with-param><xsl:with-param name="nodes" select="$study//*[local-name()='dataKind']"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="label">Time method</xsl:with-param><xsl:with-param name="nodes" select="$study//*[local-name()='timeMeth']"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="label">Sampling</xsl:with-param><xsl:with-param name="nodes" select="$study//*[local-name()='sampProc']"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="label">Mode of collection</xsl:with-param><xsl:with-param name="nodes" select="$study//*[local-name()='collMode']"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="label">Weighting</xsl:with-param><xsl:with-param name="nodes" select="$study//*[local-name()='weight']"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="label">Access place</xsl:with-param><xsl:with-param name="nodes" select="$study//*[local-name()='accsPlac']"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="label">Availability</xsl:with-param><xsl:with-param name="nodes" select="$study//*[local-name()='avlStatus']"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="label">Restrictions</xsl:with-param><xsl:with-param name="nodes" select="$study//*[local-name()='restrctn']"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="label">Conditions</xsl:with-param><xsl:with-param name="nodes" select="$study//*[local-name()='conditions']"/></xsl:call-template>
        </table>

        <xsl:for-each select="*/*[local-name()='fileDscr']">
          <h2>File <xsl:value-of select="@ID"/>: <xsl:value-of select=".//*[local-name()='fileName']"/></h2>
          <table class="file">
            <xsl:call-template name="row"><xsl:with-param name="label">Cases</xsl:with-param><xsl:with-param name="nodes" select=".//*[local-name()='caseQnty']"/></xsl:call-template>
            <xsl:call-template name="row"><xsl:with-param name="label">Variables</xsl:with-param><xsl:with-param name="nodes" select=".//*[local-name()='varQnty']"/></xsl:call-template>
            <xsl:call-template name="row"><xsl:with-param name="label">Type</xsl:with-param><xsl:with-param name="nodes" select=".//*[local-name()='fileType']"/></xsl:call-template>
          </table>
        </xsl:for-each>

        <xsl:if test="//*[local-name()='varGrp']">
          <h2>Variable groups</h2>
          <ul class="groups">
            <xsl:for-each select="//*[local-name()='varGrp']">
              <li><xsl:value-of select="*[local-name()='labl']"/> (<xsl:value-of select="@var"/>)</li>
            </xsl:for-each>
          </ul>
        </xsl:if>

        <h2>Variables</h2>
        <xsl:for-each select="//*[local-name()='var']">
          <div class="variable">
            <h3><xsl:value-of select="@ID"/>&#160;<xsl:value-of select="@name"/>: <xsl:value-of select="*[local-name()='labl']"/></h3>
            <xsl:for-each select=".//*[local-name()='qstnLit']"><p class="question"><xsl:value-of select="."/></p></xsl:for-each>
            <xsl:for-each select="*[local-name()='valrng']/*[local-name()='range']"><p class="range">Range: <xsl:value-of select="@min"/> - <xsl:value-of select="@max"/></p></xsl:for-each>
            <xsl:for-each select="*[local-name()='notes']"><p class="notes"><xsl:value-of select="."/></p></xsl:for-each>
            <xsl:if test="*[local-name()='catgry']">
              <table class="categories">
                <tr><th>Value</th><th>Label</th><th></th></tr>
                <xsl:for-each select="*[local-name()='catgry']">
                  <tr>
                    <td><xsl:value-of select="*[local-name()='catValu']"/></td>
                    <td><xsl:value-of select="*[local-name()='labl']"/></td>
                    <td><xsl:if test="@missing='Y'">missing</xsl:if></td>
                  </tr>
                </xsl:for-each>
              </table>
            </xsl:if>
          </div>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>

  <!-- A row of the study table with the texts of the nodes, when there are any. -->
  <xsl:template name="row">
    <xsl:param name="label"/>
    <xsl:param name="nodes"/>
    <xsl:if test="$nodes">
      <tr>
        <th><xsl:value-of select="$label"/></th>
        <td>
          <xsl:for-each select="$nodes">
            <xsl:value-of select="normalize-space(.)"/>
            <xsl:if test="position() != last()">; </xsl:if>
          </xsl:for-each>
        </td>
      </tr>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>

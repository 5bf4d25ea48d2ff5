<?xml version="1.0" encoding="UTF-8"?>
<!--
  The DDI codebook of a study as XSL-FO, for the codebook PDF (OutputServlet.createDDIPDF, FOP):
  the study description, the variable groups and the chosen variables with their categories.
  Parameters (set by OutputServlet):
    subsetVars      ",V1,V5," the chosen variables ("" or ",null," = no variable subset)
    subsetGroups    ",VG1,VG3," the chosen variable groups, whose variables are added ("" or "null" = none)
    numberOfVars, numberOfGroups   how many of each the subsets name
    maxVars         at most this many variables are written
    showVariableGroupsParam        1 writes the list of variable groups
    allowHTML       1 when the codebook's texts may hold HTML (already turned into text and
                    line breaks by OutputServlet)
    language-code, font-family
  Elements are matched in any namespace (the servlet puts the codebook in the DDI namespace).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:fo="http://www.w3.org/1999/XSL/Format">

  <xsl:param name="subsetVars" select="''"/>
  <xsl:param name="subsetGroups" select="''"/>
  <xsl:param name="numberOfVars" select="'0'"/>
  <xsl:param name="numberOfGroups" select="'0'"/>
  <xsl:param name="maxVars" select="200"/>
  <xsl:param name="showVariableGroupsParam" select="1"/>
  <xsl:param name="allowHTML" select="0"/>
  <xsl:param name="language-code" select="'en'"/>
  <xsl:param name="font-family" select="'Helvetica'"/>

  <xsl:variable name="varIds" select="tokenize(string($subsetVars), ',')[. != '' and . != 'null']"/>
  <xsl:variable name="groupIds" select="tokenize(string($subsetGroups), ',')[. != '' and . != 'null']"/>
  <xsl:variable name="groupVarIds" select="for $g in //*:varGrp[@ID = $groupIds] return tokenize(normalize-space($g/@var), ' ')"/>
  <xsl:variable name="chosen" select="//*:dataDscr/*:var[(empty($varIds) and empty($groupIds)) or @ID = $varIds or @ID = $groupVarIds]"/>

  <xsl:template match="/">
    <xsl:variable name="study" select="*:codeBook/*:stdyDscr"/>
    <fo:root font-family="{$font-family}" font-size="10pt" language="{$language-code}">
      <fo:layout-master-set>
        <fo:simple-page-master master-name="page" page-height="29.7cm" page-width="21cm" margin="1.5cm">
          <fo:region-body margin-bottom="1cm"/>
          <fo:region-after extent="0.8cm"/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="page">
        <fo:static-content flow-name="xsl-region-after">
          <fo:block text-align="center" font-size="8pt"><fo:page-number/></fo:block>
        </fo:static-content>
        <fo:flow flow-name="xsl-region-body">
          <fo:block font-size="18pt" font-weight="bold" space-after="6pt">
            <xsl:value-of select="$study/*:citation/*:titlStmt/*:titl"/>
          </fo:block>
          <fo:table table-layout="fixed" width="100%" space-after="12pt">
            <fo:table-column column-width="4.5cm"/>
            <fo:table-column column-width="13.5cm"/>
            <fo:table-body>
              <fo:table-row><fo:table-cell><fo:block/></fo:table-cell><fo:table-cell><fo:block/></fo:table-cell></fo:table-row>
              <xsl:call-template name="row"><xsl:with-param name="label">Subtitle</xsl:with-param><xsl:with-param name="nodes" select="$study//*:subTitl"/></xsl:call-template>
              <xsl:call-template name="row"><xsl:with-param name="label">Identifier</xsl:with-param><xsl:with-param name="nodes" select="$study//*:IDNo"/></xsl:call-template>
              <xsl:call-template name="row"><xsl:with-param name="label">Authors</xsl:with-param><xsl:with-param name="nodes" select="$study//*:AuthEnty"/></xsl:call-template>
              <xsl:call-template name="row"><xsl:with-param name="label">Producer</xsl:with-param><xsl:with-param name="nodes" select="$study//*:producer"/></xsl:call-template>
              <xsl:call-template name="row"><xsl:with-param name="label">Distributor</xsl:with-param><xsl:with-param name="nodes" select="$study//*:distrbtr"/></xsl:call-template>
              <xsl:call-template name="row"><xsl:with-param name="label">Distribution date</xsl:with-param><xsl:with-param name="nodes" select="$study//*:distDate"/></xsl:call-template>
              <xsl:call-template name="row"><xsl:with-param name="label">Version</xsl:with-param><xsl:with-param name="nodes" select="$study//*:version"/></xsl:call-template>
              <xsl:call-template name="row"><xsl:with-param name="label">Keywords</xsl:with-param><xsl:with-param name="nodes" select="$study//*:keyword"/></xsl:call-template>
              <xsl:call-template name="row"><xsl:with-param name="label">Abstract</xsl:with-param><xsl:with-param name="nodes" select="$study//*:abstract"/></xsl:call-template>
              <xsl:call-template name="row"><xsl:with-param name="label">Time period</xsl:with-param><xsl:with-param name="nodes" select="$study//*:timePrd"/></xsl:call-template>
              <xsl:call-template name="row"><xsl:with-param name="label">Geographic coverage</xsl:with-param><xsl:with-param name="nodes" select="$study//*:geogCover"/></xsl:call-template>
              <xsl:call-template name="row"><xsl:with-param name="label">Unit of analysis</xsl:with-param><xsl:with-param name="nodes" select="$study//*:anlyUnit"/></xsl:call-template>
              <xsl:call-template name="row"><xsl:with-param name="label">Universe</xsl:with-param><xsl:with-param name="nodes" select="$study//*:universe"/></xsl:call-template>
              <xsl:call-template name="row"><xsl:with-param name="label">Kind of data</xsl:with-param><xsl:with-param name="nodes" select="$study//*:dataKind"/></xsl:call-template>
              <xsl:call-template name="row"><xsl:with-param name="label">Sampling</xsl:with-param><xsl:with-param name="nodes" select="$study//*:sampProc"/></xsl:call-template>
              <xsl:call-template name="row"><xsl:with-param name="label">Mode of collection</xsl:with-param><xsl:with-param name="nodes" select="$study//*:collMode"/></xsl:call-template>
              <xsl:call-template name="row"><xsl:with-param name="label">Weighting</xsl:with-param><xsl:with-param name="nodes" select="$study//*:weight"/></xsl:call-template>
              <xsl:call-template name="row"><xsl:with-param name="label">Restrictions</xsl:with-param><xsl:with-param name="nodes" select="$study//*:restrctn"/></xsl:call-template>
              <xsl:call-template name="row"><xsl:with-param name="label">Conditions</xsl:with-param><xsl:with-param name="nodes" select="$study//*:conditions"/></xsl:call-template>
            </fo:table-body>
          </fo:table>

          <xsl:if test="number($showVariableGroupsParam) = 1 and //*:varGrp">
            <fo:block font-size="14pt" font-weight="bold" space-after="4pt">Variable groups</fo:block>
            <xsl:for-each select="//*:varGrp[empty($groupIds) or @ID = $groupIds]">
              <fo:block><xsl:value-of select="*:labl"/> (<xsl:value-of select="@var"/>)</fo:block>
            </xsl:for-each>
          </xsl:if>

          <fo:block font-size="14pt" font-weight="bold" space-before="12pt" space-after="4pt">Variables</fo:block>
          <xsl:for-each select="$chosen[position() le number($maxVars)]">
            <fo:block keep-together.within-page="always" space-after="8pt">
              <fo:block font-weight="bold"><xsl:value-of select="@ID"/>&#160;<xsl:value-of select="@name"/>: <xsl:value-of select="*:labl"/></fo:block>
              <xsl:for-each select=".//*:qstnLit"><fo:block font-style="italic"><xsl:value-of select="normalize-space(.)"/></fo:block></xsl:for-each>
              <xsl:for-each select="*:valrng/*:range"><fo:block>Range: <xsl:value-of select="@min"/> - <xsl:value-of select="@max"/></fo:block></xsl:for-each>
              <xsl:for-each select="*:notes"><fo:block><xsl:value-of select="normalize-space(.)"/></fo:block></xsl:for-each>
              <xsl:for-each select="*:catgry">
                <fo:block start-indent="1cm"><xsl:value-of select="*:catValu"/>&#160;&#160;<xsl:value-of select="*:labl"/><xsl:if test="@missing='Y'"> (missing)</xsl:if></fo:block>
              </xsl:for-each>
            </fo:block>
          </xsl:for-each>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>

  <!-- A row of the study table with the texts of the nodes, when there are any. -->
  <xsl:template name="row">
    <xsl:param name="label"/>
    <xsl:param name="nodes"/>
    <xsl:if test="$nodes">
      <fo:table-row>
        <fo:table-cell padding="2pt"><fo:block font-weight="bold"><xsl:value-of select="$label"/></fo:block></fo:table-cell>
        <fo:table-cell padding="2pt"><fo:block><xsl:value-of select="for $n in $nodes return normalize-space($n)" separator="; "/></fo:block></fo:table-cell>
      </fo:table-row>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>

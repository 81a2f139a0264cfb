<?xml version="1.0" encoding="UTF-8"?>
<!-- Puts out the default namespace of an ETS project file as xmlns="..." -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text"/>

    <xsl:template match="/">
        <xsl:value-of select="concat('xmlns=&quot;', namespace-uri(/*), '&quot;')"/>
    </xsl:template>
</xsl:stylesheet>

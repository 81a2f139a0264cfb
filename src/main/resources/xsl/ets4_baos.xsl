<?xml version="1.0" encoding="UTF-8"?>
<!--
    Lists the KNX BAOS datapoints of an ETS4 project file (P-XXXX/0.xml).
    DEFAULT_XMLNS is replaced by the project's namespace before use. The
    application programs are read with document() from the unzipped archive,
    relative to the working directory.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xpath-default-namespace="DEFAULT_XMLNS">
    <xsl:output method="xml" indent="yes"/>

    <xsl:key name="groupAddress" match="GroupAddresses//GroupAddress" use="@Id"/>

    <xsl:template match="/">
        <datapoints>
            <xsl:for-each select="//DeviceInstance/ComObjectInstanceRefs/ComObjectInstanceRef[Connectors/*/@GroupAddressRefId]">
                <xsl:variable name="program" select="substring-before(@RefId, '_O-')"/>
                <xsl:variable name="application" select="document(concat(substring-before($program, '_'), '/', $program, '.xml'))"/>
                <xsl:variable name="ref" select="$application//ComObjectRef[@Id = current()/@RefId]"/>
                <xsl:variable name="object" select="$application//ComObject[@Id = $ref/@RefId]"/>
                <xsl:variable name="address" select="key('groupAddress', (Connectors/*/@GroupAddressRefId)[1])"/>
                <xsl:if test="matches($object/@Name, '^Datapoint\s+[0-9]+$')">
                    <datapoint name="{$object/@Name}" mainNumber="{$object/@Number}" groupName="{$address/@Name}"
                               dptID="{(@DatapointType, $ref/@DatapointType, $object/@DatapointType)[1]}">
                        <knxAddress><xsl:value-of select="$address/@Address"/></knxAddress>
                    </datapoint>
                </xsl:if>
            </xsl:for-each>
        </datapoints>
    </xsl:template>
</xsl:stylesheet>

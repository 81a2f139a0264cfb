package com.aldato.knx.importer.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * reporesents a KNX datapoint
 * 
 */
@XmlRootElement(name = "Datapoint")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonAutoDetect
public final class Datapoint implements Comparable<Datapoint>
{
	
	/**
	 * Both fields are transient, so field binding skips them; name is read through the annotated
	 * setter and num is derived from it there.
	 */
	private transient int num;
	private transient String name;
	
	@XmlAttribute
	private int mainNumber;
	
	@XmlAttribute
	private String groupName;
	
	@XmlAttribute(name = "dptID")
	private String dptId;
	
	@XmlElement
	private int knxAddress;
	
	/**
	 * @return the num
	 */
	@JsonProperty("num")
	public int getNum()
	{
		return num;
	}
	
	/**
	 * @return the name
	 */
	@JsonIgnore
	public String getName()
	{
		return name;
	}
	
	/**
	 * @param p_name the name to set
	 */
	@XmlAttribute
	public void setName(final String p_name)
	{
		this.name = p_name;
		// Drops the first word and any whitespace after it, then parses the rest, e.g. "Datapoint
		// 12" gives 12. A name without a trailing integer throws NumberFormatException.
		this.num = Integer.parseInt(p_name.replaceFirst("\\w+\\s*", ""));
	}
	
	/**
	 * @return the mainNumber
	 */
	@JsonIgnore
	public int getMainNumber()
	{
		return mainNumber;
	}
	
	/**
	 * @param p_mainNumber the mainNumber to set
	 */
	public void setMainNumber(final int p_mainNumber)
	{
		this.mainNumber = p_mainNumber;
	}
	
	/**
	 * @return the dptId
	 */
	public String getDptId()
	{
		return dptId;
	}
	
	/**
	 * @param p_dptId the dptId to set
	 */
	public void setDptId(final String p_dptId)
	{
		this.dptId = p_dptId;
	}
	
	/**
	 * @return the knxAddress
	 */
	@JsonIgnore
	public int getKnxAddress()
	{
		return knxAddress;
	}
	
	/**
	 * @param p_knxAddress the knxAddress to set
	 */
	public void setKnxAddress(final int p_knxAddress)
	{
		this.knxAddress = p_knxAddress;
	}
	
	/**
	 * @return the knx group address in a human readable form x/y/z where x goes from 0 to 31, y from 0 to 7 and z from 0 to 255
	 */
	@JsonProperty("group")
	public String getGroupAddress()
	{
		// Main group is bits 11-15, middle group bits 8-10, sub group bits 0-7; e.g. 2565 (0x0A05)
		// gives "1/2/5".
		return String.format("%d/%d/%d", this.knxAddress >> 11 & 31, this.knxAddress >> 8 & 7, this.knxAddress & 255);
	}
	
	
	/**
	 * @return the groupName
	 */
	public String getGroupName()
	{
		return groupName;
	}
	
	/**
	 * @param p_groupName the groupName to set
	 */
	public void setGroupName(final String p_groupName)
	{
		this.groupName = p_groupName;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "Datapoint [name=" + this.name + ", mainNumber=" + this.mainNumber + ", groupName=" + this.groupName
				+ ", dptId=" + this.dptId + ", knxAddress=" + this.knxAddress + "]";
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(final Datapoint p_o)
	{
		// Orders by num alone, so datapoints with equal numbers compare as 0 whatever their other
		// fields.
		return this.num - p_o.num;
	}
}

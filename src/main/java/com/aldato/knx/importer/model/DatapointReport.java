/*
 * Holds the list of datapoints that forms the root of a report, mapped by JAXB as a "datapoints"
 * element with one "datapoint" child per entry and exposed to Jackson through its getter.
 */
package com.aldato.knx.importer.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * The root element of the report file
 * 
 */
@XmlRootElement(name = "datapoints")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.ANY)
public final class DatapointReport
{
	
	/**
	 * Starts as an empty list, so a fresh report serializes with no entries rather than a null
	 * list.
	 */
	@XmlElement(name = "datapoint")
	private List<Datapoint> datapoints = new ArrayList<>();
	
	/**
	 * @return the datapoints
	 */
	public List<Datapoint> getDatapoints()
	{
		// Returns the held list itself, so adding to it changes the report directly.
		return datapoints;
	}
	
	/**
	 * @param p_datapoints the datapoints to set
	 */
	public void setDatapoints(final List<Datapoint> p_datapoints)
	{
		// Keeps the caller's list reference without copying it.
		this.datapoints = p_datapoints;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "DatapointReport [datapoints=" + this.datapoints + "]";
	}
	
}

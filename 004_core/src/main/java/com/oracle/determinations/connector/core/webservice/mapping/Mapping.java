/*
 * Holds one parsed connector mapping: the data source name, output scenario and checkpoint flag,
 * fixed at construction, plus the input, output and query adapter mappings and the audit
 * attributes, filled in afterwards. MappingReader builds it by constructing it, passing each
 * parsed adapter mapping to addAdapterMapping, then calling setAuditAttrs.
 */
package com.oracle.determinations.connector.core.webservice.mapping;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.webservice.exceptions.MappingException;
import com.oracle.determinations.engine.Attribute;

import java.util.ArrayList;
import java.util.List;

public class Mapping {

	/**
	 * MappingReader maps "create" and "update" to the first two values and anything else,
	 * including a missing attribute, to NOTHING.
	 */
	public enum OutputScenario {
		CREATE, UPDATE, NOTHING
	}

	private final OutputScenario outputScenario;

	/**
	 * Each slot stays null until addAdapterMapping receives a mapping of that type, so the
	 * matching getter can return null.
	 */
	private AdapterMapping inputContext = null;
	private AdapterMapping outputContext = null;
	private AdapterMapping queryMapping = null;
	/**
	 * Starts empty and is replaced by setAuditAttrs; the getter returns the stored list itself,
	 * not a copy.
	 */
	private List<Attribute> auditAttrs = new ArrayList<Attribute>();

	private final String dataSourceName;

	private final boolean supportsCheckpoints;

	public Mapping(String dataSourceName, OutputScenario senario, boolean supportsCheckpoints) {
		this.outputScenario = senario;
		this.dataSourceName = dataSourceName;

		this.supportsCheckpoints = supportsCheckpoints;
	}

	/**
	 * Routes the mapping to one slot by type; a second mapping of a type already filled throws
	 * MappingException rather than overwriting it, and any type other than these three is
	 * rejected. Returns its argument.
	 */
	public AdapterMapping addAdapterMapping(AdapterMapping adapterMapping) {
		if (adapterMapping.getType() == MappingType.INPUT) {
			if (inputContext != null)
				throw new MappingException("Multiple input mappings specified");
			inputContext = adapterMapping;
		} else if (adapterMapping.getType() == MappingType.OUTPUT) {
			if (outputContext != null)
				throw new MappingException("Multiple output mappings specified");
			outputContext = adapterMapping;
		} else if (adapterMapping.getType() == MappingType.QUERY) {
			if (queryMapping != null)
				throw new MappingException("Multiple query mappings specified");
			queryMapping = adapterMapping;
		} else {
			throw new MappingException("I can't use that");
		}
		return adapterMapping;
	}

	/**
	 * Gets the Adapter input mapping definition.
	 *
	 * @return the <code>AdapterMapping</code> definition.
	 */
	public AdapterMapping getInputMapping() {
		return inputContext;
	}

	/**
	 * Gets the Adapter output mapping definition.
	 *
	 * @return the <code>AdapterMapping</code> definition.
	 */
	public AdapterMapping getOutputMapping() {
		return outputContext;
	}

	/**
	 * Gets the Adapter query mapping definition.
	 *
	 * @return the <code>AdapterMapping</code> definition.
	 */
	public AdapterMapping getQueryMapping() {
		return queryMapping;
	}

	/**
	 * Gets the Adapter analysis attributes.
	 *
	 * @return the spec attribute list.
	 */
	public List<Attribute> getAuditAttrs() {
		return auditAttrs;
	}

	/**
	 * Sets the Adapter analysis attributes.
	 *
	 * @param attrs
	 *            the spec attribute list.
	 */
	void setAuditAttrs(List<Attribute> attrs) {
		// Package-private, so only code in this package, such as MappingReader, can replace the
		// list; it stores the reference as given.
		auditAttrs = attrs;
	}

	public OutputScenario getOutputScenario() {
		return outputScenario;
	}

	public boolean getSupportsCheckpoints() {
		return supportsCheckpoints;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

}

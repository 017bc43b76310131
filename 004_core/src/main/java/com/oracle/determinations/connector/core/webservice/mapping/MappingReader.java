/*
 * Parses connector mapping XML from a stream into a Mapping. It checks the root element's
 * endpoint-type against the accepted types and reads the root's options, then passes the adapter
 * and audit sections to RulebaseMappingReader. The stream and walker are closed afterwards,
 * whether parsing succeeds or fails.
 */
package com.oracle.determinations.connector.core.webservice.mapping;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.RulebaseMappingReader;
import com.oracle.determinations.connector.core.webservice.exceptions.InvalidMappingTypeException;
import com.oracle.determinations.connector.core.webservice.exceptions.MappingException;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.FactoryConfigurationError;

/**
 * Provides reader for OPA Rulebase Connector mappings. 
 */
public final class MappingReader {

	/**
	 * Reads an input stream that contains the mapping XML.
	 *
	 * @param mappingFileStr
	 *            the source to read from.
	 * @return the corresponding Mapping.
	 * @throws MappingException
	 *             if the mapping is invalid.
	 */
	public static Mapping importMapping(InputStream mappingFileStr, Rulebase rb, String[] dsTypes) throws MappingException {
		XMLWalker xr = null;
		try {
			// The whole stream is read as UTF-8 first, so a leading byte order mark can be
			// stripped before the XML parser sees it.
			String xmlMappingString = StreamUtils.toUTF8String(mappingFileStr);
			//Remove UTF BOM
			if (xmlMappingString.startsWith("\uFEFF"))
				xmlMappingString = xmlMappingString.substring(1);
			StringReader strReader = new StringReader(xmlMappingString);
			xr = new XMLWalker(strReader);
			xr.enterRequiredElement("opa-connector-mapping");
			String dsType = xr.getAttribute("endpoint-type");
			
			// A type not in the list, e.g. "x" against {"a","b"}, throws
			// InvalidMappingTypeException naming both.
			if (!Arrays.asList(dsTypes).contains(dsType)) {
				throw new InvalidMappingTypeException(dsTypes, dsType);
			}
			
			// Only the exact string "true" enables checkpoints; a missing attribute or "TRUE"
			// gives false.
			boolean supportsCheckpoints = xr.getAttribute("supports-checkpoints", "false").equals("true");

			Mapping.OutputScenario scenario;

			String scenarioStr = xr.getAttribute("output-scenario", "");
			if (scenarioStr.equals("create"))
				scenario = Mapping.OutputScenario.CREATE;
			else if (scenarioStr.equals("update"))
				scenario = Mapping.OutputScenario.UPDATE;
			else
				scenario = Mapping.OutputScenario.NOTHING;
			Mapping mapping = new Mapping(xr.getAttribute("data-source-name"), scenario, supportsCheckpoints);

			// Both helpers read from the same walker positioned inside the root element; duplicate
			// adapter mapping types make addAdapterMapping throw MappingException.
			List<AdapterMapping> adapterMappings = RulebaseMappingReader.parseAdapterMapping(xr);
			for (AdapterMapping m : adapterMappings) {
				mapping.addAdapterMapping(m);
			}
			mapping.setAuditAttrs(RulebaseMappingReader.parseAuditMappings(xr, rb));

			xr.leaveElement();

			return mapping;
		} catch (FactoryConfigurationError e) {
			throw new MappingException(e.getMessage());
		} finally {
			// Close failures are swallowed so they cannot replace the returned mapping or an
			// exception already being thrown.
			try {
				if (mappingFileStr != null)
					mappingFileStr.close();
				if (xr != null)
					xr.close();
			} catch (Exception ex) {
			}
		}

	}

}

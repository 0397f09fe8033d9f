/*
 * Adds nothing to FormModel: both constructors pass their arguments straight to it, one with an
 * instance number and one without.
 */
package com.elvobex.model;

import com.elvobex.xml.XMLNode;

public class SimpleFormEntry extends FormModel {

	protected SimpleFormEntry(TotalXML xml, PhotoFormDefinitions.FormDef formDef, XMLNode section, int instance) {
		super(xml, formDef, section, instance);
	}

	protected SimpleFormEntry(TotalXML xml, PhotoFormDefinitions.FormDef formDef, XMLNode section) {
		super(xml, formDef, section);
	}

}

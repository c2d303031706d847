package com.torralor.bbva.dbaccess.bdm.sabanas;

import com.torralor.bbva.dbaccess.annotations.JsonDataObject;
import com.torralor.bbva.dbaccess.bdm.AbstractEntity;

/**
 * Sábana de industrialización: sus datos se guardan como una columna json.
 */
public class SabanaIndustrializacion extends AbstractEntity {

	/**
	 * Holds JSON text, which comes back exactly as sent, key order included; null stays null.
	 */
	@JsonDataObject
	private String data;

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "SabanaIndustrializacion [id=" + getId() + ", data=" + data + "]";
	}
}

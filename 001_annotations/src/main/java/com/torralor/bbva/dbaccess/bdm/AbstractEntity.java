package com.torralor.bbva.dbaccess.bdm;

/**
 * Base de todos los Business Data. El servicio asigna el id al crear la entidad.
 */
public abstract class AbstractEntity {

	/**
	 * Null until the service assigns it on create; update and lookups go by it.
	 */
	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}

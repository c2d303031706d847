/*
 * Builds a sample entity whose data holds five key/value pairs as JSON text, sends it to a local
 * service through DBAccessClient.create and prints the entity returned.
 */
package com.torralor.bbva.dbaccess.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torralor.bbva.dbaccess.bdm.sabanas.SabanaIndustrializacion;

import java.util.HashMap;
import java.util.Map;

public class Main {

	public static void main(String[] args) throws Throwable {
		Map<String, Object> data= new HashMap<String, Object>();
		data.put("dato1", "valor1");
		data.put("dato2", "valor2");
		data.put("dato3", "valor3");
		data.put("dato4", "valor4");
		data.put("dato5", "valor5");
		
		SabanaIndustrializacion s= new SabanaIndustrializacion();
		s.setData(new ObjectMapper().writeValueAsString(data));
		
		// Prints null if the service answers 2xx with an empty body; a non-2xx status throws
		// instead.
		System.out.println(DBAccessClient.create("http://localhost:8080/dbaccess/svc", SabanaIndustrializacion.class, s));
	}

}

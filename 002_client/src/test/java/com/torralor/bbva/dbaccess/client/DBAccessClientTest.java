/*
 * Tests DBAccessClient end to end against the in-memory DBAccessService, which each test starts on
 * a free port and stops afterwards, so ids start at 1 and no data passes between tests. Helpers
 * create entities through the client itself, so every test also depends on create working.
 * SabanaIndustrializacion covers a field the service stores as parsed JSON while the client is
 * expected to hand back text, and the nested Expediente covers plain field queries and relations.
 * The last group pins failure behaviour: null JSON data, service error messages, an error status
 * with no body and an unsupported scheme.
 */
package com.torralor.bbva.dbaccess.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.torralor.bbva.dbaccess.bdm.AbstractEntity;
import com.torralor.bbva.dbaccess.bdm.sabanas.SabanaIndustrializacion;
import com.torralor.bbva.dbaccess.stub.DBAccessService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DBAccessClientTest {

	/** Dueño de relaciones, sólo para las pruebas. */
	public static class Expediente extends AbstractEntity {
		/**
		 * nombre is the field that the field and query filters match on; sabana and sabanas are
		 * one and many relations to entities created beforehand, read back through
		 * getRelationObject.
		 */
		public String nombre;
		public SabanaIndustrializacion sabana;
		public List<SabanaIndustrializacion> sabanas;
	}

	private HttpServer server;

	private String uri;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose a free port, and start builds a new service, so every test
		// sees an empty store whose first id is 1.
		server= DBAccessService.start(0);
		uri= "http://localhost:" + server.getAddress().getPort() + "/dbaccess/svc";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private SabanaIndustrializacion sabana(String data) throws Throwable {
		SabanaIndustrializacion s= new SabanaIndustrializacion();
		s.setData(data);
		return DBAccessClient.create(uri, SabanaIndustrializacion.class, s);
	}

	private Expediente expediente(String nombre) throws Throwable {
		Expediente e= new Expediente();
		e.nombre= nombre;
		return DBAccessClient.create(uri, Expediente.class, e);
	}

	/**
	 * Tests compare ids rather than entities, since AbstractEntity defines no equality; the list
	 * order is part of what is checked.
	 */
	private static List<Long> ids(List<? extends AbstractEntity> entities) {
		return entities.stream().map(AbstractEntity::getId).collect(Collectors.toList());
	}

	@Test
	public void createAssignsIdAndReturnsJsonDataAsSentText() throws Throwable {
		// The text puts key b before a, so the assertion below also checks that the data comes
		// back as the exact text sent, not reordered, although the service stores it as parsed
		// JSON.
		SabanaIndustrializacion s= sabana("{\"b\":[1,2],\"a\":{\"x\":\"y\"}}");
		assertNotNull(s.getId());
		assertEquals("{\"b\":[1,2],\"a\":{\"x\":\"y\"}}", s.getData());
		assertTrue(DBAccessClient.isJsonDataObjectField(SabanaIndustrializacion.class.getDeclaredField("data")));
	}

	@Test
	public void findByIdReturnsEntityOrNullWhenThereIsNone() throws Throwable {
		Long id= sabana("{\"a\":1}").getId();
		assertEquals("{\"a\":1}", DBAccessClient.findById(uri, SabanaIndustrializacion.class, id).getData());
		// Only one entity exists, so id + 1 is unknown; the service answers 204 with no body,
		// which the client is expected to turn into null.
		assertNull(DBAccessClient.findById(uri, SabanaIndustrializacion.class, id + 1));
	}

	@Test
	public void findByIdsKeepsTheOrderAsked() throws Throwable {
		Long a= sabana("{}").getId();
		sabana("{}");
		Long c= sabana("{}").getId();
		// The service looks the ids up in the order given, so asking for c then a must give c then
		// a, not id order.
		assertEquals(Arrays.asList(c, a), ids(DBAccessClient.findByIds(uri, SabanaIndustrializacion.class, Arrays.asList(c, a))));
	}

	@Test
	public void findByFieldMatchesAnyValue() throws Throwable {
		Long a= expediente("a").getId();
		expediente("b");
		Long c= expediente("c").getId();
		// Expedientes a, b and c get ids 1, 2 and 3; the values a and c match 1 and 3, returned in
		// stored id order.
		assertEquals(Arrays.asList(a, c), ids(DBAccessClient.findByField(uri, Expediente.class, "nombre", Arrays.asList("a", "c"))));
		Long d= expediente("Pérez, Juan & hijos").getId();
		// The service splits the raw value list on commas and the query on ampersands before
		// URL-decoding, so this single match holds only if the client percent-encodes the comma,
		// the ampersand and the accented letter inside the value.
		assertEquals(Arrays.asList(d), ids(DBAccessClient.findByField(uri, Expediente.class, "nombre", Arrays.asList("Pérez, Juan & hijos"))));
	}

	@Test
	public void findByQueryMatchesFiltersAndPages() throws Throwable {
		expediente("a");
		expediente("b");
		Long b2= expediente("b").getId();
		// Two entities are named b and both pass the filter; paging by 1 and 1 skips one and keeps
		// one, so only the later b2 is returned.
		List<Expediente> page= DBAccessClient.findByQuery(uri, Expediente.class, "porNombre", 1, 1, Arrays.asList("nombre=b"));
		assertEquals(Arrays.asList(b2), ids(page));
		Long d= expediente("Pérez & hijos").getId();
		assertEquals(Arrays.asList(d), ids(DBAccessClient.findByQuery(uri, Expediente.class, "porNombre", 0, 5, Arrays.asList("nombre=Pérez & hijos"))));
	}

	@Test
	public void findAllPages() throws Throwable {
		sabana("{}");
		sabana("{}");
		Long c= sabana("{}").getId();
		// Three sabanas get ids 1 to 3; paging by 1 and 2 skips the first two and leaves only c.
		assertEquals(Arrays.asList(c), ids(DBAccessClient.findAll(uri, SabanaIndustrializacion.class, 1, 2)));
	}

	/** El tipo relacionado tiene un campo @JsonDataObject: se limpia con su propio tipo. */
	@Test
	@SuppressWarnings("unchecked")
	public void getRelationObjectReturnsObjectOrList() throws Throwable {
		Expediente e= new Expediente();
		e.sabana= sabana("{\"a\":1}");
		e.sabanas= Arrays.asList(sabana("{\"b\":2}"), sabana("{\"c\":3}"));
		Long id= DBAccessClient.create(uri, Expediente.class, e).getId();

		// The service parses the related sabana's stored data as JSON, chosen by the relation
		// field's type; the assertion expects the client to give it back as the text sent.
		SabanaIndustrializacion one= (SabanaIndustrializacion)DBAccessClient.getRelationObject(uri, Expediente.class, id, "sabana", SabanaIndustrializacion.class);
		assertEquals("{\"a\":1}", one.getData());
		// For a list field the service takes the element type from the generic declaration, so
		// each element's data is handled the same way and the order is kept.
		List<SabanaIndustrializacion> many= (List<SabanaIndustrializacion>)DBAccessClient.getRelationObject(uri, Expediente.class, id, "sabanas", SabanaIndustrializacion.class);
		assertEquals(Arrays.asList("{\"b\":2}", "{\"c\":3}"), many.stream().map(SabanaIndustrializacion::getData).collect(Collectors.toList()));
		// nombre was never set on this Expediente, so its stored value is JSON null, the service
		// answers 204 and the client is expected to return null.
		assertNull(DBAccessClient.getRelationObject(uri, Expediente.class, id, "nombre", String.class));
	}

	@Test
	public void updateReplacesTheEntity() throws Throwable {
		SabanaIndustrializacion s= sabana("{\"a\":1}");
		s.setData("{\"a\":2}");
		// update must return the entity as stored, and the findById after it shows the replacement
		// persisted.
		assertEquals("{\"a\":2}", DBAccessClient.update(uri, SabanaIndustrializacion.class, s).getData());
		assertEquals("{\"a\":2}", DBAccessClient.findById(uri, SabanaIndustrializacion.class, s.getId()).getData());
	}

	@Test
	public void deleteRemovesTheEntity() throws Throwable {
		Long id= sabana("{}").getId();
		DBAccessClient.delete(uri, SabanaIndustrializacion.class, id);
		assertNull(DBAccessClient.findById(uri, SabanaIndustrializacion.class, id));
	}

	@Test
	public void findMerDataByQueryMatchesEveryClass() throws Throwable {
		Long id= expediente("x").getId();
		expediente("y");
		sabana("{}");
		// Two expedientes and one sabana exist; the sabana has no nombre field, so across all
		// classes only x matches the filter.
		List<?> result= DBAccessClient.findMerDataByQuery(uri, "cualquiera", 0, 10, Arrays.asList("nombre=x"));
		assertEquals(1, result.size());
		// The result elements are maps, so the id is compared as an int, the type the map value is
		// expected to hold, not as the Long.
		assertEquals(id.intValue(), ((Map<?, ?>)result.get(0)).get("id"));
		expediente("Pérez & hijos");
		assertEquals(1, DBAccessClient.findMerDataByQuery(uri, "cualquiera", 0, 10, Arrays.asList("nombre=Pérez & hijos")).size());
	}

	@Test
	public void mainPrintsTheCreatedEntity() throws Throwable {
		// The free-port server is replaced by a fresh one on 8080, so the entity main creates gets
		// id 1, as the printed line is expected to show.
		server.stop(0);
		server= DBAccessService.start(8080);
		PrintStream out= System.out;
		ByteArrayOutputStream printed= new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Main.main(new String[0]);
		} finally {
			// System.out is restored in finally so a failing main does not leave later tests
			// writing into the buffer.
			System.setOut(out);
		}
		String line= printed.toString("UTF-8");
		assertTrue(line, line.startsWith("SabanaIndustrializacion [id=1, data={"));
		assertTrue(line, line.contains("\"dato3\":\"valor3\""));
	}

	// Fallos en los que descansan los trabajos

	@Test
	public void nullJsonDataStaysNull() throws Throwable {
		// The service parses only non-blank text of a @JsonDataObject field, so a null value is
		// stored as null and must come back null on create and on read.
		SabanaIndustrializacion s= sabana(null);
		assertNull(s.getData());
		assertNull(DBAccessClient.findById(uri, SabanaIndustrializacion.class, s.getId()).getData());
	}

	@Test
	public void serviceErrorBecomesExceptionWithItsMessage() throws Throwable {
		SabanaIndustrializacion s= new SabanaIndustrializacion();
		// No entity was created, so id 42 is unknown; the service rejects the PUT with status 500
		// and an error body whose message the client must throw unchanged.
		s.setId(42L);
		try {
			DBAccessClient.update(uri, SabanaIndustrializacion.class, s);
			fail();
		} catch(Exception e) {
			assertEquals("No existe " + SabanaIndustrializacion.class.getName() + " con id 42", e.getMessage());
		}
	}

	@Test
	public void errorStatusWithoutBodyThrows() throws Throwable {
		server.createContext("/vacio", exchange -> {
			// Length -1 sends the 404 with no body, so the client must build its message from the
			// status code and reason alone.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		try {
			DBAccessClient.delete("http://localhost:" + server.getAddress().getPort() + "/vacio", SabanaIndustrializacion.class, 1L);
			fail();
		} catch(Exception e) {
			assertEquals("404 - Not Found", e.getMessage());
		}
	}

	@Test
	public void unsupportedSchemeThrowsBeforeAnyRequest() throws Throwable {
		try {
			// The port points at a live server, and the expected message names the scheme, so the
			// exception must come from the client's own check rather than from a connection.
			DBAccessClient.findById("ftp://localhost:" + server.getAddress().getPort() + "/dbaccess/svc", SabanaIndustrializacion.class, 1L);
			fail();
		} catch(Exception e) {
			assertEquals("Protocolo 'ftp' no soportado", e.getMessage());
		}
	}
}

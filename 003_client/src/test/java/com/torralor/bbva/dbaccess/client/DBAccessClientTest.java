/*
 * Runs the same DBAccessClient operations as the other suite against a fresh in-memory
 * DBAccessService per test, using Cliente, which has no @JsonDataObject field and relates to other
 * Cliente entities. Helpers create entities through the client, and most checks read back names,
 * so they also cover the round trip of plain fields. The last test serves the same service over
 * https with a key from a test resource, to check that the client can reach it there.
 */
package com.torralor.bbva.dbaccess.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.torralor.bbva.dbaccess.bdm.AbstractEntity;
import com.torralor.bbva.dbaccess.stub.DBAccessService;

import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DBAccessClientTest {

    /** Entity without @JsonDataObject fields, related to others of its type. */
    public static class Cliente extends AbstractEntity {
        /**
         * nombre is matched by the field and query filters; contacto and contactos point to
         * Clientes created earlier, one and many, read back through getRelationObject.
         */
        public String nombre;
        public Cliente contacto;
        public List<Cliente> contactos;
    }

    private HttpServer server;

    private String uri;

    @Before
    public void start() throws Exception {
        // Port 0 picks a free port and start builds an empty service, so ids restart at 1 in each
        // test and no test sees another's data.
        server = DBAccessService.start(0);
        uri = "http://localhost:" + server.getAddress().getPort() + "/dbaccess/svc";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private Cliente cliente(String nombre) throws Throwable {
        Cliente c = new Cliente();
        c.nombre = nombre;
        return DBAccessClient.create(uri, Cliente.class, c);
    }

    /**
     * Each test gives its Clientes distinct names, so names identify them; the lists are compared
     * in order, which also checks the order the service returns.
     */
    private static List<String> nombres(List<Cliente> clientes) {
        return clientes.stream().map(c -> c.nombre).collect(Collectors.toList());
    }

    @Test
    public void createAssignsId() throws Throwable {
        Cliente c = cliente("a");
        assertNotNull(c.getId());
        assertEquals("a", c.nombre);
    }

    @Test
    public void findByIdReturnsEntityOrNullOnNoContent() throws Throwable {
        Long id = cliente("a").getId();
        assertEquals("a", DBAccessClient.findById(uri, Cliente.class, id).nombre);
        // With a single Cliente, id + 1 does not exist; the service answers 204 No Content, which
        // findById must turn into null.
        assertNull(DBAccessClient.findById(uri, Cliente.class, id + 1));
    }

    @Test
    public void findByIds() throws Throwable {
        Long a = cliente("a").getId();
        cliente("b");
        Long c = cliente("c").getId();
        // The service returns the ids in the order asked, so c comes before a.
        assertEquals(Arrays.asList("c", "a"), nombres(DBAccessClient.findByIds(uri, Cliente.class, Arrays.asList(c, a))));
    }

    @Test
    public void findByField() throws Throwable {
        cliente("a");
        cliente("b");
        cliente("c");
        // b is not among the values, so only a and c match, in stored id order.
        assertEquals(Arrays.asList("a", "c"), nombres(DBAccessClient.findByField(uri, Cliente.class, "nombre", Arrays.asList("a", "c"))));
        cliente("Pérez, Juan & hijos");
        // The service splits the raw value list on commas and the query on ampersands before
        // decoding, so this single match needs the client to percent-encode the comma, the
        // ampersand and the accented letter.
        assertEquals(Arrays.asList("Pérez, Juan & hijos"), nombres(DBAccessClient.findByField(uri, Cliente.class, "nombre", Arrays.asList("Pérez, Juan & hijos"))));
    }

    @Test
    public void findByQuery() throws Throwable {
        cliente("a");
        Long id = cliente("b").getId();
        // Page 0 of size 5 with the filter nombre=b leaves only the second Cliente.
        List<Cliente> found = DBAccessClient.findByQuery(uri, Cliente.class, "porNombre", 0, 5, Arrays.asList("nombre=b"));
        assertEquals(id, found.get(0).getId());
        assertEquals(1, found.size());
        cliente("Pérez & hijos");
        assertEquals(Arrays.asList("Pérez & hijos"), nombres(DBAccessClient.findByQuery(uri, Cliente.class, "porNombre", 0, 5, Arrays.asList("nombre=Pérez & hijos"))));
    }

    @Test
    public void findAll() throws Throwable {
        cliente("a");
        cliente("b");
        cliente("c");
        // Ids are 1 to 3; the page arguments 1 and 2 skip two entities, so only c is left.
        assertEquals(Arrays.asList("c"), nombres(DBAccessClient.findAll(uri, Cliente.class, 1, 2)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void getRelationObject() throws Throwable {
        Cliente c = new Cliente();
        c.contacto = cliente("a");
        c.contactos = Arrays.asList(cliente("b"), cliente("c"));
        Long id = DBAccessClient.create(uri, Cliente.class, c).getId();
        // Cliente has no @JsonDataObject field, so the service returns the related Cliente JSON
        // unchanged.
        assertEquals("a", ((Cliente) DBAccessClient.getRelationObject(uri, Cliente.class, id, "contacto", Cliente.class)).nombre);
        assertEquals(Arrays.asList("b", "c"), nombres((List<Cliente>) DBAccessClient.getRelationObject(uri, Cliente.class, id, "contactos", Cliente.class)));
        // nombre was never set on c, so its stored value is null, the service answers 204 and the
        // client must return null.
        assertNull(DBAccessClient.getRelationObject(uri, Cliente.class, id, "nombre", String.class));
    }

    @Test
    public void update() throws Throwable {
        Cliente c = cliente("a");
        c.nombre = "b";
        // update returns the stored entity; findById then shows it replaced the old one.
        assertEquals("b", DBAccessClient.update(uri, Cliente.class, c).nombre);
        assertEquals("b", DBAccessClient.findById(uri, Cliente.class, c.getId()).nombre);
    }

    @Test
    public void delete() throws Throwable {
        Long id = cliente("a").getId();
        DBAccessClient.delete(uri, Cliente.class, id);
        // The DELETE answers 204 with no body; afterwards findById finds nothing.
        assertNull(DBAccessClient.findById(uri, Cliente.class, id));
    }

    @Test
    public void findMerDataByQuery() throws Throwable {
        cliente("x");
        cliente("y");
        // Only Clientes are stored here; the filter runs over every stored class and keeps the one
        // named y.
        List<?> result = DBAccessClient.findMerDataByQuery(uri, "cualquiera", 0, 10, Arrays.asList("nombre=y"));
        assertEquals(1, result.size());
        // merData results are read as maps rather than entities, so the name is looked up by key.
        assertEquals("y", ((Map<?, ?>) result.get(0)).get("nombre"));
        cliente("Pérez & hijos");
        assertEquals(1, DBAccessClient.findMerDataByQuery(uri, "cualquiera", 0, 10, Arrays.asList("nombre=Pérez & hijos")).size());
    }

    @Test
    public void errorStatusWithoutBodyThrows() throws Throwable {
        server.createContext("/vacio", exchange -> {
            // Length -1 sends the 404 without a body, so the client's message can only come from
            // the status line.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        try {
            DBAccessClient.delete("http://localhost:" + server.getAddress().getPort() + "/vacio", Cliente.class, 1L);
            fail();
        } catch (Exception e) {
            assertEquals("404 - Not Found", e.getMessage());
        }
    }

    @Test
    public void httpsWithSelfSignedCertificate() throws Throwable {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The key store is read from the test classpath, and the password must match the one that
        // file was saved with.
        keyStore.load(getClass().getResourceAsStream("/localhost.p12"), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the defaults; the server only needs its own
        // key to present.
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // addContext gives the https server its own empty service, separate from the http one
        // started in start.
        DBAccessService.addContext(https);
        https.start();
        try {
            // Replacing uri also sends the cliente helper below through https, so the create and
            // the read both use this server; the test passes only if the client accepts its
            // self-signed certificate.
            uri = "https://localhost:" + https.getAddress().getPort() + "/dbaccess/svc";
            assertEquals("a", DBAccessClient.findById(uri, Cliente.class, cliente("a").getId()).nombre);
        } finally {
            // The https server is stopped here because stop only stops the http one.
            https.stop(0);
        }
    }
}

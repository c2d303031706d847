/*
 * Static helpers that call a remote JSON service over HTTP or HTTPS to look up, create, update and
 * delete entities and to run named queries. Each public method builds a URL from the service root
 * plus either "/businessData" and the entity class's fully qualified name or "/merData" and a
 * query name, passes a request to makeHttpRequest, and maps the returned JSON text with Jackson
 * into an entity, a typed list or a raw list. A null result means the service sent no entity or an
 * empty 2xx body. Each public method logs any Throwable at SEVERE and rethrows it unchanged, and
 * calls share no state beyond the logger.
 */
package com.torralor.bbva.dbaccess.client;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torralor.bbva.dbaccess.bdm.AbstractEntity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;

public class DBAccessClient {

    /**
     * Each public method's catch block writes the failure here before rethrowing, so errors show
     * up both in the log and as the thrown Throwable.
     */
    private final static Logger LOG = Logger.getLogger(DBAccessClient.class.getName());

    /**
     * Fetches one entity by GET on serviceUri/businessData/<class name>/<id>; for example, class
     * com.x.Foo and id 7 give ".../businessData/com.x.Foo/7". Returns null when makeHttpRequest
     * yields null, and otherwise maps the JSON object into businessDataType. A null id is appended
     * as the text "null".
     */
    public static <T extends AbstractEntity> T findById(String serviceUri, Class<T> businessDataType, Long id) throws Throwable {
        try {
            StringBuilder sbUrl = new StringBuilder();
            // getName gives the fully qualified name, so the server path segment depends on the
            // entity class's package as well as its simple name.
            sbUrl.append(serviceUri).append("/businessData").append("/").append(businessDataType.getName())
                    .append("/").append(id);
            String jsonResponse = makeHttpRequest(new HttpGet(sbUrl.toString()));
            if (jsonResponse == null) {
                return null;
            }
            return new ObjectMapper().readValue(jsonResponse, businessDataType);

        } catch (Throwable t) {
            LOG.log(Level.SEVERE, t.getMessage(), t);
            throw t;
        }
    }

    /**
     * Fetches several entities in one GET, with the ids joined by commas into a single ids
     * parameter; for example, [1, 2, 3] gives "?ids=1,2,3". An empty list sends "?ids=" with no
     * values. The JSON array reply is mapped into a List of businessDataType.
     */
    public static <T extends AbstractEntity> List<T> findByIds(String serviceUri, Class<T> businessDataType, List<Long> ids) throws Throwable {
        try {
            StringBuilder sbUrl = new StringBuilder();
            sbUrl.append(serviceUri).append("/businessData").append("/").append(businessDataType.getName())
                    .append("/findByIds").append("?ids=");
            for (int i = 0; i < ids.size(); i++) {
                // A comma is added before every element except the first, so the list has no
                // leading or trailing separator.
                if (i > 0) {
                    sbUrl.append(",");
                }
                sbUrl.append(ids.get(i));
            }
            String jsonResponse = makeHttpRequest(new HttpGet(sbUrl.toString()));
            if (jsonResponse == null) {
                return null;
            }
            ObjectMapper objectMapper = new ObjectMapper();
            // A collection JavaType carries the element class through to Jackson; reading with
            // plain List.class would yield maps instead of entities.
            JavaType listResultType = objectMapper.getTypeFactory().constructCollectionType(List.class, businessDataType);
            return objectMapper.readValue(jsonResponse, listResultType);

        } catch (Throwable t) {
            LOG.log(Level.SEVERE, t.getMessage(), t);
            throw t;
        }
    }

    /**
     * Looks up entities whose field fieldName matches any of the filters. Each value is
     * URL-encoded separately, and the values are then joined with literal commas into one f
     * parameter; for example, ["a b", "c"] gives "?f=a+b,c". fieldName itself goes into the path
     * unencoded.
     */
    public static <T extends AbstractEntity> List<T> findByField(String serviceUri, Class<T> businessDataType, String fieldName, List<String> filters) throws Throwable {
        try {
            StringBuilder sbUrl = new StringBuilder();
            sbUrl.append(serviceUri).append("/businessData").append("/").append(businessDataType.getName())
                    .append("/findByField").append("/").append(fieldName)
                    .append("?f=");
            for (int i = 0; i < filters.size(); i++) {
                if (i > 0) {
                    sbUrl.append(",");
                }
                // Encoding values one by one turns a comma inside a value into %2C, so the literal
                // commas between values stay distinguishable from commas inside them.
                sbUrl.append(URLEncoder.encode(filters.get(i), "UTF-8"));
            }
            String jsonResponse = makeHttpRequest(new HttpGet(sbUrl.toString()));
            if (jsonResponse == null) {
                return null;
            }
            ObjectMapper objectMapper = new ObjectMapper();
            JavaType listResultType = objectMapper.getTypeFactory().constructCollectionType(List.class, businessDataType);
            return objectMapper.readValue(jsonResponse, listResultType);

        } catch (Throwable t) {
            LOG.log(Level.SEVERE, t.getMessage(), t);
            throw t;
        }
    }

    /**
     * Runs the named query queryName with paging. It sends p and c, then one repeated f parameter
     * per filter in list order; for example, page 0, count 10 and filters ["x"] give
     * "?p=0&c=10&f=x". A null page or count is appended as "null".
     */
    public static <T extends AbstractEntity> List<T> findByQuery(String serviceUri, Class<T> businessDataType, String queryName, Integer page, Integer count, List<String> filters) throws Throwable {
        try {
            StringBuilder sbUrl = new StringBuilder();
            sbUrl.append(serviceUri).append("/businessData").append("/").append(businessDataType.getName())
                    .append("/findByQuery").append("/").append(queryName)
                    .append("?p=").append(page).append("&c=").append(count);
            for (String filter : filters) {
                sbUrl.append("&f=").append(URLEncoder.encode(filter, "UTF-8"));
            }
            String jsonResponse = makeHttpRequest(new HttpGet(sbUrl.toString()));
            if (jsonResponse == null) {
                return null;
            }
            ObjectMapper objectMapper = new ObjectMapper();
            JavaType listResultType = objectMapper.getTypeFactory().constructCollectionType(List.class, businessDataType);
            return objectMapper.readValue(jsonResponse, listResultType);

        } catch (Throwable t) {
            LOG.log(Level.SEVERE, t.getMessage(), t);
            throw t;
        }
    }

    /**
     * Pages through every entity of the type using the same p and c parameters as findByQuery,
     * with no filters.
     */
    public static <T extends AbstractEntity> List<T> findAll(String serviceUri, Class<T> businessDataType, Integer page, Integer count) throws Throwable {
        try {
            StringBuilder sbUrl = new StringBuilder();
            sbUrl.append(serviceUri).append("/businessData").append("/").append(businessDataType.getName())
                    .append("/findAll")
                    .append("?p=").append(page).append("&c=").append(count);

            String jsonResponse = makeHttpRequest(new HttpGet(sbUrl.toString()));
            if (jsonResponse == null) {
                return null;
            }
            ObjectMapper objectMapper = new ObjectMapper();
            JavaType listResultType = objectMapper.getTypeFactory().constructCollectionType(List.class, businessDataType);
            return objectMapper.readValue(jsonResponse, listResultType);

        } catch (Throwable t) {
            LOG.log(Level.SEVERE, t.getMessage(), t);
            throw t;
        }
    }

    /**
     * Reads the field relationFieldName of the entity with the given id; the field may hold one
     * related object or a collection of them.
     */
    public static Object getRelationObject(String serviceUri, Class<?> businessDataType, Long id, String relationFieldName, Class<?> relationDataType) throws Throwable {
        try {
            StringBuilder sbUrl = new StringBuilder();
            sbUrl.append(serviceUri).append("/businessData").append("/").append(businessDataType.getName())
                    .append("/").append(id).append("/").append(relationFieldName);
            String jsonResponse = makeHttpRequest(new HttpGet(sbUrl.toString()));
            if (jsonResponse == null) {
                return null;
            }
            // The shape of the result is chosen from the first character of the raw body. A
            // leading "[" is read as a List of relationDataType, and anything else is read as a
            // single relationDataType instance.
            if (jsonResponse.startsWith("[")) {
                ObjectMapper objectMapper = new ObjectMapper();
                JavaType listResultType = objectMapper.getTypeFactory().constructCollectionType(List.class, relationDataType);
                return objectMapper.readValue(jsonResponse, listResultType);
            }
            return new ObjectMapper().readValue(jsonResponse, relationDataType);

        } catch (Throwable t) {
            LOG.log(Level.SEVERE, t.getMessage(), t);
            throw t;
        }
    }

    /**
     * POSTs objectEntity as JSON to the type's base URL and maps the reply into businessDataType.
     * objectEntity only needs to be serialisable by Jackson; it need not be an instance of
     * businessDataType.
     */
    public static <T extends AbstractEntity> T create(String serviceUri, Class<T> businessDataType, Object objectEntity) throws Throwable {
        try {
            StringBuilder sbUrl = new StringBuilder();
            sbUrl.append(serviceUri).append("/businessData").append("/").append(businessDataType.getName());

            HttpPost httpRequest = new HttpPost(sbUrl.toString());
            // The body is encoded explicitly as UTF-8, matching the UTF-8 used when
            // makeHttpRequest reads responses.
            StringEntity entity = new StringEntity(new ObjectMapper().writeValueAsString(objectEntity), "UTF-8");
            httpRequest.setEntity(entity);
            String jsonResponse = makeHttpRequest(httpRequest);
            if (jsonResponse == null) {
                return null;
            }
            return new ObjectMapper().readValue(jsonResponse, businessDataType);

        } catch (Throwable t) {
            LOG.log(Level.SEVERE, t.getMessage(), t);
            throw t;
        }
    }

    /**
     * Mirrors create but sends PUT, so the server tells an update from a creation by the HTTP
     * method alone; the URL carries no id.
     */
    public static <T extends AbstractEntity> T update(String serviceUri, Class<T> businessDataType, Object objectEntity) throws Throwable {
        try {
            StringBuilder sbUrl = new StringBuilder();
            sbUrl.append(serviceUri).append("/businessData").append("/").append(businessDataType.getName());

            HttpPut httpRequest = new HttpPut(sbUrl.toString());
            StringEntity entity = new StringEntity(new ObjectMapper().writeValueAsString(objectEntity), "UTF-8");
            httpRequest.setEntity(entity);

            String jsonResponse = makeHttpRequest(httpRequest);
            if (jsonResponse == null) {
                return null;
            }
            return new ObjectMapper().readValue(jsonResponse, businessDataType);

        } catch (Throwable t) {
            LOG.log(Level.SEVERE, t.getMessage(), t);
            throw t;
        }
    }

    /**
     * Sends DELETE to the entity URL and discards any reply body. Failures still surface because
     * makeHttpRequest throws on any non-2xx status that comes with a body.
     */
    public static void delete(String serviceUri, Class<?> businessDataType, Long id) throws Throwable {
        try {
            StringBuilder sbUrl = new StringBuilder();
            sbUrl.append(serviceUri).append("/businessData").append("/").append(businessDataType.getName())
                    .append("/").append(id);
            makeHttpRequest(new HttpDelete(sbUrl.toString()));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, t.getMessage(), t);
            throw t;
        }
    }

    /**
     * Runs a named query under serviceUri/merData/<queryName> with the same p, c and repeated f
     * parameters as findByQuery. Here filters may be null, in which case no f is sent. The reply
     * is read into an untyped List, so its elements are Jackson's default maps, lists, strings and
     * numbers.
     */
    public static List<?> findMerDataByQuery(String serviceUri, String queryName, Integer page, Integer count, List<String> filters) throws Throwable {
        try {
            StringBuilder sbUrl = new StringBuilder();
            sbUrl.append(serviceUri).append("/merData").append("/").append(queryName)
                    .append("?p=").append(page).append("&c=").append(count);
            if (filters != null) {
                for (String filter : filters) {
                    sbUrl.append("&f=").append(URLEncoder.encode(filter, "UTF-8"));
                }
            }
            String jsonResponse = makeHttpRequest(new HttpGet(sbUrl.toString()));
            if (jsonResponse == null) {
                return null;
            }
            return new ObjectMapper().readValue(jsonResponse, List.class);

        } catch (Throwable t) {
            LOG.log(Level.SEVERE, t.getMessage(), t);
            throw t;
        }
    }

    /**
     * Executes one request on a freshly built client and returns the body as text, or null when
     * there is no entity or the 2xx body is empty. Only the http and https schemes are accepted.
     * The finally block closes the client whether the request succeeds or throws.
     */
    private static String makeHttpRequest(HttpRequestBase request) throws Throwable {
        CloseableHttpClient client = null;
        try {
            // The scheme check is case-insensitive, so "HTTP" and "Https" are accepted. A URI
            // without a scheme makes getScheme return null, and this comparison then throws
            // NullPointerException.
            if (request.getURI().getScheme().toLowerCase().equals("http")) {
                client = HttpClientBuilder.create().build();
            } else if (request.getURI().getScheme().toLowerCase().equals("https")) {
                // Accepts any server certificate and host name
                SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(null, new TrustStrategy() {
                    @Override
                    public boolean isTrusted(X509Certificate[] chain, String authType)
                            throws CertificateException {
                        return true;
                    }
                }).build();

                SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE);
                client = HttpClients.custom().setSSLSocketFactory(sslsf).build();
            } else {
                // This is thrown before any client is built, so the finally block finds client
                // null and has nothing to close.
                throw new Exception("Protocolo '" + request.getURI().getScheme() + "' no soportado");
            }

            // Both headers are set on every request, including GET and DELETE, which carry no
            // body.
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");

            HttpResponse response = client.execute(request);
            // A response without an entity returns null before the status code is examined,
            // whatever that code is.
            if (response.getEntity() == null) {
                return null;
            }
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

            StringBuffer result = new StringBuffer();
            String line = "";
            // readLine strips line terminators, so a multi-line body is concatenated into one
            // string. Jackson still parses it because JSON newlines only separate tokens.
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            // Checking startsWith("2") on the decimal status code treats every status from 200 to
            // 299 as success; an empty successful body maps to null.
            if (result.length() == 0 && String.valueOf(response.getStatusLine().getStatusCode()).startsWith("2")) {
                return null;
            }
            if (!String.valueOf(response.getStatusLine().getStatusCode()).startsWith("2")) {
                // For a 500 status, the body is parsed as a JSON object and its "error" value
                // becomes the exception message; for example, {"error":"bad id"} throws
                // Exception("bad id"). A body that is not JSON raises Jackson's parse exception
                // instead.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                    Map<String, String> errorMap = new ObjectMapper().readValue(result.toString(), Map.class);
                    throw new Exception(errorMap.get("error"));
                } else {
                    // Every other non-2xx status produces a message made of the code and the
                    // reason phrase, for example "404 - Not Found".
                    throw new Exception(response.getStatusLine().getStatusCode() + " - " + response.getStatusLine().getReasonPhrase());
                }
            } else {
                return result.toString();
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

}

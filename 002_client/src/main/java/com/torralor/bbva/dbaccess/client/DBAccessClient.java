package com.torralor.bbva.dbaccess.client;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torralor.bbva.dbaccess.annotations.JsonDataObject;
import com.torralor.bbva.dbaccess.bdm.AbstractEntity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

/**
 * Static client for a REST data-access service. Every call builds a URL under serviceUri, sends
 * one request through makeHttpRequest, and logs and rethrows any failure unchanged.
 */
public class DBAccessClient {
	
	private static final Logger LOG= Logger.getLogger(DBAccessClient.class.getName());
	
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
	
	/**
	 * Busca un Business Data por medio de su id y regresa el resultado en caso de localizarlo
	 * 
	 * @param serviceUri
	 * @param businessDataType
	 * @param id
	 * @return
	 * @throws Throwable
	 */
	public static <T extends AbstractEntity> T findById(String serviceUri,
			Class<T> businessDataType,
			Long id) throws Throwable{
		try {
			//Armar la url de consumo del servicio
			StringBuilder sbUrl= new StringBuilder();
			// The URL has the form serviceUri/businessData/<fully qualified class name>/<id>. A
			// null id is written as "null".
			sbUrl.append(serviceUri).append("/businessData").
			append("/").append(businessDataType.getName()).
			append("/").append(id);
			
			//Realizar el consumo de la petición
			String jsonResponse= makeHttpRequest(new HttpGet(sbUrl.toString()));
			
			//Realizar limpieza de json
			jsonResponse= cleanJsonResponse(jsonResponse, businessDataType);
			
			//En caso de no existir registro el health deberia regresar 204, pero el metodo makeHttpRequest lo procesa como null
			if(jsonResponse==null){
				// Also reached when the body is empty or is neither a JSON object nor a JSON
				// array.
				return null;
			}
			
			//Realizar el casteo del json resultante al tipo correspondiente
			return OBJECT_MAPPER.readValue(jsonResponse, businessDataType);
		} catch(Throwable t){
			LOG.log(Level.SEVERE, t.getMessage(), t);
			throw t;
		}
	}
	
	/**
	 * Busca un conjuntos de un Business Data por medio de su id y regresa el resultado en caso de localizarlo
	 * 
	 * @param serviceUri
	 * @param businessDataType
	 * @param ids
	 * @throws Throwable
	 */
	public static <T extends AbstractEntity> List<T> findByIds(String serviceUri,
			Class<T> businessDataType,
			List<Long> ids) throws Throwable{
		try {
			
			//Armar la url de consumo del servicio
			StringBuilder sbUrl= new StringBuilder();
			sbUrl.append(serviceUri).append("/businessData").
				append("/").append(businessDataType.getName()).
				append("/findByIds?ids=");
			
			// The ids are joined with commas into one parameter, for example ids=1,2,3. An empty
			// list sends "ids=" and a null list throws.
			for(int i=0; i<ids.size(); i++){
				if(i>0){
					sbUrl.append(",");
				}
				sbUrl.append(ids.get(i));
			}
			
			//Realizar el consumo de la petición
			String jsonResponse= makeHttpRequest(new HttpGet(sbUrl.toString()));
			
			//Realizar limpieza de json
			jsonResponse= cleanJsonResponse(jsonResponse, businessDataType);
			
			//En caso de no existir registro el health deberia regresar 204, pero el metodo makeHttpRequest lo procesa como null
			if(jsonResponse==null){
				return null;
			}
			
			//Realizar el casteo del json resultante al tipo correspondiente
			JavaType listResultType= OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, businessDataType);
			return OBJECT_MAPPER.readValue(jsonResponse, listResultType);
			
		} catch(Throwable t){
			LOG.log(Level.SEVERE, t.getMessage(), t);
			throw t;
		}
	}
	
	/**
	 * Busca un conjuntos de un Business Data por medio de uno de sus campos y regresa el resultado en caso de localizarlo
	 * 
	 * @param serviceUri
	 * @param businessDataType
	 * @param fieldName
	 * @param filters
	 * @throws Throwable
	 */
	public static <T extends AbstractEntity> List<T> findByField(String serviceUri,
			Class<T> businessDataType,
			String fieldName,
			List<String> filters) throws Throwable{
		try {
			
			//Armar la url de consumo del servicio
			StringBuilder sbUrl= new StringBuilder();
			sbUrl.append(serviceUri).append("/businessData").
				append("/").append(businessDataType.getName()).
				append("/findByField/").append(fieldName).
				append("?f=");
			
			// Each filter is URL-encoded, so a comma or '&' inside a filter is sent as %2C or %26.
			for(int i=0; i<filters.size(); i++){
				if(i>0){
					sbUrl.append(",");
				}
				sbUrl.append(URLEncoder.encode(filters.get(i), "UTF-8"));
			}
			
			//Realizar el consumo de la petición
			String jsonResponse= makeHttpRequest(new HttpGet(sbUrl.toString()));
			
			//Realizar limpieza de json
			jsonResponse= cleanJsonResponse(jsonResponse, businessDataType);
			
			//En caso de no existir registro el health deberia regresar 204, pero el metodo makeHttpRequest lo procesa como null
			if(jsonResponse==null){
				return null;
			}
			
			//Realizar el casteo del json resultante al tipo correspondiente
			JavaType listResultType= OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, businessDataType);
			return OBJECT_MAPPER.readValue(jsonResponse, listResultType);
			
		} catch(Throwable t){
			LOG.log(Level.SEVERE, t.getMessage(), t);
			throw t;
		}
	}
	
	/**
	 * Busca un conjuntos de un Business Data por medio de una consulta con nombre y regresa el resultado en caso de localizarlo
	 * 
	 * @param serviceUri
	 * @param businessDataType
	 * @param queryName
	 * @param filters
	 * @throws Throwable
	 */
	public static <T extends AbstractEntity> List<T> findByQuery(String serviceUri,
			Class<T> businessDataType,
			String queryName,
			Integer page,
			Integer count,
			List<String> filters) throws Throwable{
		try {
			
			//Armar la url de consumo del servicio
			StringBuilder sbUrl= new StringBuilder();
			sbUrl.append(serviceUri).append("/businessData").
				append("/").append(businessDataType.getName()).
				append("/findByQuery/").append(queryName).
				append("?p=").append(page).append("&c=").append(count);
			
			// Each filter becomes its own repeated f parameter, unlike findByField, which joins
			// them with commas. A null filters list throws here.
			for(String filter:filters){
				sbUrl.append("&f=").append(URLEncoder.encode(filter, "UTF-8"));
			}
			
			//Realizar el consumo de la petición
			String jsonResponse= makeHttpRequest(new HttpGet(sbUrl.toString()));
			
			//Realizar limpieza de json
			jsonResponse= cleanJsonResponse(jsonResponse, businessDataType);
			
			//En caso de no existir registro el health deberia regresar 204, pero el metodo makeHttpRequest lo procesa como null
			if(jsonResponse==null){
				return null;
			}
			
			//Realizar el casteo del json resultante al tipo correspondiente
			JavaType listResultType= OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, businessDataType);
			return OBJECT_MAPPER.readValue(jsonResponse, listResultType);
			
		} catch(Throwable t){
			LOG.log(Level.SEVERE, t.getMessage(), t);
			throw t;
		}
	}
	
	/**
	 * Regresa todos los datos de negocio del tipo indicado, de forma paginada
	 * 
	 * @param serviceUri
	 * @param businessDataType
	 * @throws Throwable
	 */
	public static <T extends AbstractEntity> List<T> findAll(String serviceUri,
			Class<T> businessDataType,
			Integer page,
			Integer count) throws Throwable{
		try {
			
			//Armar la url de consumo del servicio
			StringBuilder sbUrl= new StringBuilder();
			// A null page or count is sent as the literal text "null".
			sbUrl.append(serviceUri).append("/businessData").
				append("/").append(businessDataType.getName()).
				append("/findAll").
				append("?p=").append(page).
				append("&c=").append(count);
			
			//Realizar el consumo de la petición
			String jsonResponse= makeHttpRequest(new HttpGet(sbUrl.toString()));
			
			//Realizar limpieza de json
			jsonResponse= cleanJsonResponse(jsonResponse, businessDataType);
			
			//En caso de no existir registro el health deberia regresar 204, pero el metodo makeHttpRequest lo procesa como null
			if(jsonResponse==null){
				return null;
			}
			
			//Realizar el casteo del json resultante al tipo correspondiente
			JavaType listResultType= OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, businessDataType);
			return OBJECT_MAPPER.readValue(jsonResponse, listResultType);
			
		} catch(Throwable t){
			LOG.log(Level.SEVERE, t.getMessage(), t);
			throw t;
		}
	}
	
	/**
	 * Regresa el objeto (o lista de objetos) referenciado por medio de una relación
	 * 
	 * @param serviceUri
	 * @param businessDataType
	 * @throws Throwable
	 */
	public static Object getRelationObject(String serviceUri, 
			Class<?> businessDataType, 
			Long id, 
			String relationFieldName, 
			Class<?> relationDataType) throws Throwable{
		try {
			//Armar la url de consumo del servicio
			StringBuilder sbUrl= new StringBuilder();
			sbUrl.append(serviceUri).append("/businessData").
			append("/").append(businessDataType.getName()).
			append("/").append(id).
			append("/").append(relationFieldName);
			
			//Realizar el consumo de la petición
			String jsonResponse= makeHttpRequest(new HttpGet(sbUrl.toString()));
			
			//Realizar limpieza de json
			jsonResponse= cleanJsonResponse(jsonResponse, relationDataType);
			
			//En caso de no existir registro el health deberia regresar 204, pero el metodo makeHttpRequest lo procesa como null
			if(jsonResponse==null){
				return null;
			}
			
			// The shape of the body decides the return type: a JSON array gives a List of
			// relationDataType, and anything else gives a single instance.
			if(jsonResponse.startsWith("[")) {
				JavaType listResultType= OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, relationDataType);
				return OBJECT_MAPPER.readValue(jsonResponse, listResultType);
			}
			
			//Realizar el casteo del json resultante al tipo correspondiente
			return OBJECT_MAPPER.readValue(jsonResponse, relationDataType);
		} catch(Throwable t){
			LOG.log(Level.SEVERE, t.getMessage(), t);
			throw t;
		}
	}
	
	/**
	 * Sends objectEntity as the JSON body of a POST to serviceUri/businessData/<class name>.
	 * Returns the created entity as the service sends it back, or null if the body is empty.
	 */
	public static <T extends AbstractEntity> T create(String serviceUri, 
			Class<T> businessDataType,
			Object objectEntity) throws Throwable{
		try {
			//Armar la url de consumo del servicio
			StringBuilder sbUrl= new StringBuilder();
			sbUrl.append(serviceUri).append("/businessData").
			append("/").append(businessDataType.getName());
			
			HttpPost httpRequest= new HttpPost(sbUrl.toString());
			StringEntity entity= new StringEntity(OBJECT_MAPPER.writeValueAsString(objectEntity), "UTF-8");
			httpRequest.setEntity(entity);
			
			//Realizar el consumo de la petición
			String jsonResponse= makeHttpRequest(httpRequest);
			
			//Realizar limpieza de json
			jsonResponse= cleanJsonResponse(jsonResponse, businessDataType);
			
			//En caso de no existir registro el health deberia regresar 204, pero el metodo makeHttpRequest lo procesa como null
			if(jsonResponse==null){
				return null;
			}
			
			//Realizar el casteo del json resultante al tipo correspondiente
			return OBJECT_MAPPER.readValue(jsonResponse, businessDataType);
		} catch(Throwable t){
			LOG.log(Level.SEVERE, t.getMessage(), t);
			throw t;
		}
	}
	
	/**
	 * Same as create, but uses PUT. The id travels inside the body, not in the URL.
	 */
	public static <T extends AbstractEntity> T update(String serviceUri, 
			Class<T> businessDataType,
			Object objectEntity) throws Throwable{
		try {
			//Armar la url de consumo del servicio
			StringBuilder sbUrl= new StringBuilder();
			sbUrl.append(serviceUri).append("/businessData").
			append("/").append(businessDataType.getName());
			
			HttpPut httpRequest= new HttpPut(sbUrl.toString());
			StringEntity entity= new StringEntity(OBJECT_MAPPER.writeValueAsString(objectEntity), "UTF-8");
			httpRequest.setEntity(entity);
			
			//Realizar el consumo de la petición
			String jsonResponse= makeHttpRequest(httpRequest);
			
			//Realizar limpieza de json
			jsonResponse= cleanJsonResponse(jsonResponse, businessDataType);
			
			//En caso de no existir registro el health deberia regresar 204, pero el metodo makeHttpRequest lo procesa como null
			if(jsonResponse==null){
				return null;
			} 
			
			//Realizar el casteo del json resultante al tipo correspondiente
			return OBJECT_MAPPER.readValue(jsonResponse, businessDataType);
		} catch(Throwable t){
			LOG.log(Level.SEVERE, t.getMessage(), t);
			throw t;
		}
	}
	
	
	/**
	 * Any response body is read and discarded. A non-2xx status throws.
	 */
	public static void delete(String serviceUri, 
			Class<?> businessDataType,
			Long id) throws Throwable{
		try {
			//Armar la url de consumo del servicio
			StringBuilder sbUrl= new StringBuilder();
			sbUrl.append(serviceUri).append("/businessData").
			append("/").append(businessDataType.getName()).
			append("/").append(id);
			
			//Realizar el consumo de la petición
			makeHttpRequest(new HttpDelete(sbUrl.toString()));

		} catch(Throwable t){
			LOG.log(Level.SEVERE, t.getMessage(), t);
			throw t;
		}
	}
	
	/**
	 * Ejecuta una consulta con nombre sobre los datos MER y regresa el resultado en caso de localizarlo
	 * 
	 * @param serviceUri
	 * @param queryName
	 * @param page
	 * @param count
	 * @param filters
	 * @return
	 * @throws Throwable
	 */
	public static List<?> findMerDataByQuery(String serviceUri,
			String queryName,
			Integer page, 
			Integer count, 
			List<String> filters) throws Throwable{
		try {
			//Armar la url de consumo del servicio
			StringBuilder sbUrl= new StringBuilder();
			sbUrl.append(serviceUri).append("/merData").
			append("/").append(queryName).
			append("?p=").append(page).
			append("&c=").append(count);
			
			// filters may be null here, unlike in findByQuery.
			if(filters!=null){
				for(String filter:filters){
					sbUrl.append("&f=").append(URLEncoder.encode(filter, "UTF-8"));
				}
			}
			
			//Realizar el consumo de la petición
			String jsonResponse= makeHttpRequest(new HttpGet(sbUrl.toString()));
			
			//En caso de no existir registro el health deberia regresar 204, pero el metodo makeHttpRequest lo procesa como null
			if(jsonResponse==null){
				return null;
			}
			
			//Realizar el casteo del json resultante a Map, ya que se pueden regresar mas de un tipo de objeto
			return OBJECT_MAPPER.readValue(jsonResponse, List.class);
		} catch(Throwable t){
			LOG.log(Level.SEVERE, t.getMessage(), t);
			throw t;
		}
	}
	
	/**
	 * A new HttpClient is built and closed for each request, so no connection is reused between
	 * calls. Only "http" and "https" schemes are accepted; any other scheme throws before a
	 * request is sent.
	 */
	private static String makeHttpRequest(HttpRequestBase request) throws Throwable{
		CloseableHttpClient client= null;
		try {
			if(request.getURI().getScheme().toLowerCase().equals("http")) {
				client = HttpClientBuilder.create().build();
			} else if(request.getURI().getScheme().toLowerCase().equals("https")) {
				//Cliente https con la validación de certificados y de nombre de host por defecto
				client = HttpClients.createDefault();
			} else {
				throw new Exception("Protocolo '"+request.getURI().getScheme()+"' no soportado");
			}
			
			//Ejecutar la petición
			request.setHeader("Accept", "application/json");
			// Sent on every request, including GET and DELETE that carry no body.
			request.setHeader("Content-type", "application/json");
			HttpResponse response = client.execute(request);
			
			//Una respuesta sin cuerpo (p. ej. 204) se procesa como null
			if(response.getEntity()==null) {
				return null;
			}
			
			// The body is always decoded as UTF-8, whatever charset the response declares.
			BufferedReader rd= new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			
			StringBuffer result= new StringBuffer();
			String line= "";
			// readLine drops line breaks, so the lines are joined with nothing between them. That
			// is harmless for JSON but changes multi-line text inside the body.
			while((line=rd.readLine())!=null) {
				result.append(line);
			}
			
			// An empty body with a 2xx status returns null, the same as "no record".
			if(result.length()==0 && String.valueOf(response.getStatusLine().getStatusCode()).startsWith("2")) {
				return null;
			}
			
			// Any status outside 2xx throws. For 500 the body must be a JSON object, and its
			// "error" value becomes the exception message; other codes report "code - reason
			// phrase".
			if(!String.valueOf(response.getStatusLine().getStatusCode()).startsWith("2")) {
				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					Map<String, String> errorMap= OBJECT_MAPPER.readValue(result.toString(), Map.class);
					throw new Exception(errorMap.get("error"));
				} else {
					throw new Exception(response.getStatusLine().getStatusCode()+" - "+response.getStatusLine().getReasonPhrase());
				}
			}
			
			return result.toString();
		} finally {
			if(client!=null) {
				client.close();
			}
		}
	}
	
	/**
	 * Returns null for a null input and for a body that starts with neither '[' nor '{'. Callers
	 * treat that as "not found", so a scalar body is dropped silently. The JSON is parsed into
	 * maps, adjusted, and written again.
	 */
	private static String cleanJsonResponse(String jsonResponse, Class<?> businessDataType) throws Throwable{
		if(jsonResponse==null){
			return null;
		}
		//Verifica si es una colección, esto si inicia con '['
		if(jsonResponse.startsWith("[")){ 
			JavaType listResultType= OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, Map.class);
			List<Map<String, Object>> jsonMapList= OBJECT_MAPPER.readValue(jsonResponse, listResultType);
			for(Map<String, Object> jsonMap:jsonMapList){
				cleanJsonMap(jsonMap, businessDataType);
			}
			return OBJECT_MAPPER.writeValueAsString(jsonMapList);
		}else if(jsonResponse.startsWith("{")){
			Map<String, Object> jsonMap= OBJECT_MAPPER.readValue(jsonResponse, Map.class);
			cleanJsonMap(jsonMap, businessDataType);
			return OBJECT_MAPPER.writeValueAsString(jsonMap);
		}
		return null;
	}
	
	/**
	 * Only fields declared directly on businessDataType are checked; inherited fields are not.
	 * Each field marked JsonDataObject has its JSON value replaced with that value written as a
	 * JSON string, for example {"data":{"a":1}} becomes {"data":"{\"a\":1}"}. A null or missing
	 * value is left as it is.
	 */
	private static void cleanJsonMap(Map<String, Object> jsonMap, Class<?> businessDataType) throws Throwable{
		//Realizar reflexión del objeto para limpiar los campos correspondientes
		Field[] fields= businessDataType.getDeclaredFields();
		for(Field f:fields){
			//Los campos marcados como JsonDataObject se serializan de nuevo como texto json
			if(isJsonDataObjectField(f) && jsonMap.get(f.getName())!=null){
				String jsonData= OBJECT_MAPPER.writeValueAsString(jsonMap.get(f.getName()));
				jsonMap.put(f.getName(), jsonData);
			}
		}
	}
	
	/**
	 * Annotations are matched by class name instead of by type. This means a JsonDataObject loaded
	 * by another class loader still matches.
	 */
	public static boolean isJsonDataObjectField(Field f) throws Throwable {
		if(f!=null){
			Annotation[] fieldAnnotations= f.getAnnotations();
			if(fieldAnnotations!=null){
				for(Annotation annotation:fieldAnnotations){
					//La anotación se compara por nombre de clase
					if(annotation instanceof Proxy){
						// Runtime annotation instances are usually JDK proxies. The proxy's first
						// interface is the annotation type.
						if(annotation.getClass().getInterfaces()[0].getName().equals(JsonDataObject.class.getName())){
							return true;
						}
					}else if(annotation.getClass().getName().equals(JsonDataObject.class.getName())){
						return true;
					}
				}
			}
		}
		return false;
	}
}

/*
 * Performs blocking HTTP calls with Apache HttpClient and returns the status code and the UTF-8
 * body text in a NetworkTuple. Every method builds a new DefaultHttpClient, adds the auth and
 * User-Agent headers, executes, and maps status 204 to a null body. The multipart methods send one
 * JPEG file part named image plus string parts, and use the fixed API root instead of a root
 * passed in by the caller. Exceptions are printed and turned into a null return, so callers must
 * check for null as well as the status. Android forbids network calls on its main thread, so these
 * methods must run elsewhere.
 */
package com.teltaria.networking;

import com.teltaria.spotlight.SpotlightApp;
import com.teltaria.util.NetworkTuple;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class WebAppConnector {

	/**
	 * Used only by the two multipart methods; get, post, put and delete take their root as a
	 * parameter.
	 */
	private static final String api_root = NetworkConfig.API_ROOT;
	
	private static final String LOG_TAG = "WebAppConnector";
	
	public static NetworkTuple<Integer, String> get(String root, String resource, String AUTH_TOKEN){
		  
		// A fresh client per call means connections and cookies are not shared between calls.
		HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(root + resource);
        
        // Only a null token skips the headers here, so an empty string still sends an empty auth
        // header. The User-Agent header goes out only when a token is present.
        if (AUTH_TOKEN != null) {
        	Header header = new BasicHeader("X-Spotlight-Auth", AUTH_TOKEN);
        	Header header2 = new BasicHeader("User-Agent", SpotlightApp.USER_AGENT);
			// setHeader replaces any header with the same name, while addHeader appends another
			// one.
			get.setHeader(header);
			get.addHeader(header2);
        }

        try {
        	HttpResponse response = client.execute(get);
        	
        	int statusCode = response.getStatusLine().getStatusCode();
        	
        	// A 204 reply carries no entity, so the method returns before EntityUtils.toString
        	// would try to read a body. Callers see status 204 with a null string.
        	if (statusCode == 204) {
        		// OK, no content
        		return new NetworkTuple<Integer, String>(statusCode, null);
        	}
        	String body = EntityUtils.toString(response.getEntity(), "UTF-8");
        	return new NetworkTuple<Integer, String>(statusCode, body); 
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        // Reached only after one of the exceptions above has been printed.
        return null;
  	}
	
	public static NetworkTuple<Integer, String> post(String root, String resource, ArrayList<NameValuePair> nvPair, String AUTH_TOKEN){
	      // Create a new HttpClient and Post Header
	      HttpClient client = new DefaultHttpClient();
	      HttpPost post = new HttpPost(root + resource);
				
		  // AUTH_TOKEN must be non-null, because equals is called on it before the try block. An
		  // empty string sends neither header.
		  if(!AUTH_TOKEN.equals("")){
		    Header header = new BasicHeader("X-Spotlight-Auth", AUTH_TOKEN);
	      	Header header2 = new BasicHeader("User-Agent", SpotlightApp.USER_AGENT);
	      	post.setHeader(header);
	      	post.addHeader(header2);
		  }
				
		  try {
			// A null list sends the POST with no body, while an empty list sends an empty form
			// entity.
			if (nvPair != null)
				post.setEntity(new UrlEncodedFormEntity(nvPair, "UTF-8"));

	        HttpResponse response = client.execute(post);
	        
	        int status = response.getStatusLine().getStatusCode();
	        if (status == 204) {
	        	// OK, no content
	        	return new NetworkTuple<Integer, String>(status, null);
	        }
	        String body = EntityUtils.toString(response.getEntity(), "UTF-8");
	        return new NetworkTuple<Integer, String>(status, body);
	      } catch (UnknownHostException e){
	    	  e.printStackTrace();
		  } catch (ClientProtocolException e) {
	    	  e.printStackTrace();
		  } catch (ParseException e) {
			  e.printStackTrace();
		  } catch (IOException e) {
			  e.printStackTrace();
		  }
	      return null;
	}

	public static NetworkTuple<Integer, String> put(String root, String resource, ArrayList<NameValuePair> nvPair, String AUTH_TOKEN){
		HttpClient client = new DefaultHttpClient();
		HttpPut put = new HttpPut(root + resource);
		// Same token rule as post: a null token must not be passed, and an empty one omits both
		// headers.
		if(!AUTH_TOKEN.equals("")){
			Header header = new BasicHeader("X-Spotlight-Auth", AUTH_TOKEN);
      	  	Header header2 = new BasicHeader("User-Agent", SpotlightApp.USER_AGENT);
      	  	put.setHeader(header);
      	  	put.addHeader(header2);
		}
		try {
			if (nvPair != null)
				put.setEntity(new UrlEncodedFormEntity(nvPair, "UTF-8"));
        	HttpResponse response = client.execute(put);
        	int statusCode = response.getStatusLine().getStatusCode();
        	if (statusCode == 204) {
        		// OK, no content
        		return new NetworkTuple<Integer, String>(statusCode, null);
        	}
        	String body = EntityUtils.toString(response.getEntity(), "UTF-8");
        	return new NetworkTuple<Integer, String>(statusCode, body); 
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}    
		return null;
	}
	
	/**
	 * Headers are always set here, even for an empty token, and the URL is api_root followed by
	 * resource.
	 */
	public static NetworkTuple<Integer, String> multipartPostFile(String resource, ArrayList<NameValuePair> nvPair, String filepath, String AUTH_TOKEN){
		try {
		    HttpClient httpClient = new DefaultHttpClient();
		    HttpPost postRequest = new HttpPost(api_root + resource);
            Header header = new BasicHeader("X-Spotlight-Auth", AUTH_TOKEN);
            Header header2 = new BasicHeader("User-Agent", SpotlightApp.USER_AGENT);
            postRequest.setHeader(header);
            postRequest.addHeader(header2);

		    MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		        
		        // File does not check that the path exists. A missing file only fails while the
		        // body is being sent, as an IOException that leads to a null return.
		        File myFile = new File(filepath);
		        // The part is always labelled image/jpeg, whatever the file actually contains.
		        ContentBody cbFile = new FileBody(myFile, "image/jpeg");
		        reqEntity.addPart("image", cbFile);// upload image;
		        
		        // nvPair must be non-null here, unlike in post and put. Each pair becomes a UTF-8
		        // text part after the image.
		        for (NameValuePair tuple : nvPair)
		        	reqEntity.addPart(tuple.getName(), new StringBody(tuple.getValue(), Charset.forName("UTF-8")));
		        
		        postRequest.setEntity(reqEntity);
		        
		        HttpResponse response = httpClient.execute(postRequest);

				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == 204) {
					// OK, no content
					return new NetworkTuple<Integer, String>(statusCode, null);
				}
		        return new NetworkTuple<Integer, String>(statusCode, EntityUtils.toString(response.getEntity(), "UTF-8"));
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
	}

	/**
	 * Builds the same body as multipartPostFile but sends it with PUT. ProfileManager's picture
	 * upload calls it with an empty list, so only the image part goes out.
	 */
	public static NetworkTuple<Integer, String> multipartPutFile(String resource, ArrayList<NameValuePair> nvPair, String filepath, String AUTH_TOKEN){
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPut putRequest = new HttpPut(api_root + resource);
			Header header = new BasicHeader("X-Spotlight-Auth", AUTH_TOKEN);
			Header header2 = new BasicHeader("User-Agent", SpotlightApp.USER_AGENT);
			putRequest.setHeader(header);
			putRequest.addHeader(header2);
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

			File myFile = new File(filepath);
			ContentBody cbFile = new FileBody(myFile, "image/jpeg");
			reqEntity.addPart("image", cbFile);// upload image;

			// The same non-null rule for nvPair as in multipartPostFile applies.
			for (NameValuePair tuple : nvPair)
				reqEntity.addPart(tuple.getName(), new StringBody(tuple.getValue(), Charset.forName("UTF-8")));

			putRequest.setEntity(reqEntity);

			HttpResponse response = httpClient.execute(putRequest);

			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 204) {
				// OK, no content
				return new NetworkTuple<Integer, String>(statusCode, null);
			}
			return new NetworkTuple<Integer, String>(statusCode, EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Sends no body. The same AUTH_TOKEN rule as post applies: null must not be passed, and an
	 * empty string omits both headers.
	 */
	public static NetworkTuple<Integer, String> delete(String root, String resource, String AUTH_TOKEN){
	      HttpClient client = new DefaultHttpClient();
	      HttpDelete delete = new HttpDelete(root + resource);   
	      if(!AUTH_TOKEN.equals("")){
	    	  Header header = new BasicHeader("X-Spotlight-Auth", AUTH_TOKEN);
	      	  Header header2 = new BasicHeader("User-Agent", SpotlightApp.USER_AGENT);
	      	  delete.setHeader(header);
	      	  delete.addHeader(header2);
		  }

	      try {
	        HttpResponse response = client.execute(delete);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 204) {
				// OK, no content
				return new NetworkTuple<Integer, String>(statusCode, null);
			}
			// Any status other than 204, including error codes such as 404, returns its body text
			// rather than null.
			return new NetworkTuple<Integer, String>(statusCode, EntityUtils.toString(response.getEntity(), "UTF-8"));
	      } catch (ClientProtocolException e) {
	    	  e.printStackTrace();
		  } catch (ParseException e) {
			  e.printStackTrace();
		  } catch (IOException e) {
			  e.printStackTrace();
		  }
	      return null;
	}
}

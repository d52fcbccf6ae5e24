/*
 * Builds HTTP requests with Apache HttpClient and passes each one, with a GofHttpListener, to
 * GofAsyncHttp. An instance handles one request at a time: Prepare creates the request and copies
 * in the stored common headers, SetHeader or SetBody can adjust it, and Request sends it. mRequest
 * and mReqPend stop a second request from starting over the first. Static helpers send one-off
 * requests that belong to no instance, run blocking GETs that return text with an optional "1"/"2"
 * prefix, and read the MIME type of a response against a shared table of flags.
 */
package com.dalritra.gof2d.http;

import android.util.Log;

import com.dalritra.gof2d.sys.GofError;
import com.dalritra.gof2d.utils.GofStringUtil;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 
 * HTTP Client
 */
public class GofHttpService {

	/**
	 * The request being built or sent. While it is non-null Prepare fails, and Cancel and Release
	 * abort it and set it to null.
	 */
	HttpUriRequest mRequest = null;

	/**
	 * Gets the results of this instance. Release sets it to null, so SetResultAsByteArray and
	 * IsResultAsByteArray must only be called before Release.
	 */
	GofHttpListener mListener;
	/**
	 * The method used by the Prepare and RequestWithUri overloads that take no is_post argument.
	 */
	boolean mMethodIsPost = false;
	/**
	 * Set by Request; a later Request call fails with "ReqPend" while it is true.
	 */
	boolean mReqPend = false;
	/**
	 * Copied into every request prepared with with_common_header true. It is a HashMap, so headers
	 * are set in no fixed order.
	 */
	HashMap<String,String> mCommonHeader = new HashMap<String,String>();

	/**
	 * MIME type flags; bit 0 marks a binary type.
	 */
	public static final int MIME_TYPE_MASK_BINARY = 1;
	public static final int MIME_TYPE_XML = 2; // 000 0010
	public static final int MIME_TYPE_JSON = 4; // 000 0100
	/**
	 * Value 7 sets bit 0 together with the XML and JSON bits, so isTextMIME treats this type as
	 * binary: 7 & 1 = 1.
	 */
	public static final int MIME_TYPE_BINARYJSON = 7; // 000 0111
	
	
	/**
	 * Shared by all instances and static helpers; addMimeType adds entries but never replaces one.
	 */
	public static HashMap<String,Integer> mMimeTypeMap = new HashMap<String,Integer>();	
	static {
		mMimeTypeMap.put("application/xml", MIME_TYPE_XML);
		mMimeTypeMap.put("application/json", MIME_TYPE_JSON);
		mMimeTypeMap.put("application/x-chjson", MIME_TYPE_BINARYJSON);
	}	
	
	/**
	 * Byte-array default used only by the static request helpers; an instance keeps its own flag
	 * in its listener.
	 */
	private static boolean wantResultAsByteArray = false;
	
	
	
	
	public static GofHttpService CreateInstance(int key, 
						 boolean jni_mode, boolean wantResultAsByteArray_default_is_false)
	{
		return new GofHttpService(key, 
						jni_mode, wantResultAsByteArray_default_is_false);		
	}

	public static GofHttpService CreateInstance(int key, IHttpListener listener,
		boolean wantResultAsByteArray_default_is_false) {
		return new GofHttpService(key, listener,
							wantResultAsByteArray_default_is_false);
	}
	
	
	public GofHttpService(int key, IHttpListener listener,
		boolean wantResultAsByteArray_default_is_false) {

		init(key, false, listener, wantResultAsByteArray_default_is_false);
	}

	
	public GofHttpService(int key, boolean jni_mode, boolean wantResultAsByteArray_default_is_false)
	{		
		init(key, jni_mode, null, wantResultAsByteArray_default_is_false );
	}

	/**
	 * The listener gets this service as its owner, while the static helpers pass null. jni_mode is
	 * passed straight to the listener.
	 */
	private void init(int key, boolean jni_mode, IHttpListener listener,
		boolean wantResultAsByteArray_default_is_false) {
		mRequest = null;
		mListener = new GofHttpListener( this, key,
					wantResultAsByteArray_default_is_false, listener );
		mListener.setJNIMode( jni_mode );
	}
	
	
	
	/**
	 * After Release the listener is gone, so every later Prepare fails with "AlreadyDestroyed".
	 */
	public void Release()
	{
		if ( mRequest != null )
		{
			mRequest.abort();
			mRequest = null;
		}

		
		if ( mListener != null )
		{
			mListener.onDestroyed();			
			mListener = null;
		}
	}
	
	
	/**
	 * Unlike Release, this keeps the listener, so the instance can prepare again afterwards.
	 */
	public void Cancel() {

		if ( mRequest != null )
		{
			mRequest.abort();
			mRequest = null;
		}
	}
	
	
	public void SetResultAsByteArray( boolean value )
	{
		mListener.needToByteArray = value;
	}
	
	public boolean IsResultAsByteArray()
	{
		return mListener.needToByteArray;
	}
	
	
	public void SetHttpMethod( boolean in_is_post_method )
	{
		mMethodIsPost = in_is_post_method;
	}

	
	// Add to CommonHeader
	public boolean AddCommonHeader(String name, String value) {

		// The first value wins. To change a header, call RemoveFromCommonHeader first;
		// AddCommonHeader("A","2") after ("A","1") returns false and keeps "1".
		if (mCommonHeader.containsKey(name))
			return false;
		else {
			mCommonHeader.put(name, value);
			return true;
		}
	}
	
    // Remove from CommonHeader(found key)
	public boolean RemoveFromCommonHeader( String name ) {
		if ( mCommonHeader.containsKey( name ) == false )
			return false;
		
		mCommonHeader.remove( name );
		return true;		
    }
	
    // Reset CommonHeader
	public void ResetCommonHeader() {
        mCommonHeader.clear();        
    }

	
	public String GetCommonHeader(String key) {
		if (mCommonHeader.containsKey(key)) 
			return mCommonHeader.get(key);
		
		return null;
    }
	
	public boolean IsExistAtCommonHeader(String key) {
		return mCommonHeader.containsKey(key);

    }
	
	
	
	/**
	 * Needs a prepared request. It acts only on the current request and replaces any common header
	 * with the same name.
	 */
	public void SetHeader(String name, String value ) {
		mRequest.setHeader( name, value );
	}
	
	public void SetHeader(byte[] ba_name, byte[] ba_value)
	{
		String name = GofStringUtil.utf8string(ba_name);
		String value = GofStringUtil.utf8string(ba_value);
		
		mRequest.setHeader( name, value );
	}
	

	/**
	 * Only for a request prepared as POST; the cast fails on an HttpGet. Request checks instanceof
	 * before calling it.
	 */
	public void SetBody(byte[] data) {
		
		HttpPost req = (HttpPost) mRequest;
		final AbstractHttpEntity entity = new ByteArrayEntity(data);
		req.setEntity(entity);
	}
		
	
	/**
	 * These overloads turn byte arrays into Strings with GofStringUtil.utf8string and send common
	 * headers by default.
	 */
	public boolean Prepare(String uri)
	{
		return Prepare(uri, mMethodIsPost, null, true);
	}

	
	public boolean Prepare(byte[] ba_uri)
	{
		String uri = GofStringUtil.utf8string(ba_uri);
		return Prepare(uri, mMethodIsPost, null, true);
	}

	
	public boolean Prepare(String uri, boolean is_post)
	{
		return Prepare(uri, is_post, null, true);
	}
	
	public boolean Prepare(byte[] ba_uri, boolean is_post)
	{
		String uri = GofStringUtil.utf8string(ba_uri);
		return Prepare(uri, is_post, null, true);
	}

	
	public boolean Prepare(byte[] ba_uri, boolean is_post, byte[] ba_body)
	{
		String uri = GofStringUtil.utf8string(ba_uri);
		return Prepare(uri, is_post, ba_body, true);
	}

	
	public boolean Prepare(String uri, boolean is_post, byte[] ba_body)
	{
		return Prepare(uri, is_post, ba_body, true);
	}
	
	
	
	/**
	 * Fails with error code 7 when the instance is released or a request is still held.
	 */
	public boolean Prepare(String uri, boolean is_post, byte[] ba_body, boolean with_common_header)
	{
		
		if ((mListener == null) || (mRequest != null)) {

			if (mListener == null)
				GofError.SetError(7, "GofHttpService:AlreadyDestroyed");
			else if (mRequest != null)
				GofError.SetError(7, "GofHttpService:ReqPend");

			return false;
		}

		// --- make a request --------------------
		if (is_post) {
			HttpPost post = new HttpPost(uri);
			// The default content type is set before the common headers, so a common
			// "Content-Type" replaces it.
			post.setHeader("Content-Type", "application/x-www-form-urlencoded");
			if (ba_body != null) {
				post.setEntity(new ByteArrayEntity(ba_body));
			}
			mRequest = post;
        } else {
			// A GET takes no body; ba_body is not used on this path.
			mRequest = new HttpGet(uri);;
        }		

		if (with_common_header && !mCommonHeader.isEmpty()) {
			
			Iterator<String> header_iterator = mCommonHeader.keySet().iterator();
 
			while ( header_iterator.hasNext() ) {
				String skey = header_iterator.next();
				mRequest.setHeader(skey, mCommonHeader.get(skey));
			}			
		}		
		
		return true;
	}
	

	
	public boolean Request()
	{
		return Request(null);
	}

	
	/**
	 * Needs Prepare first. Its checks run in order: no request, then pending. recvLen is reset
	 * before sending so the listener counts received data from zero.
	 */
	public boolean Request( byte[] ba_body ) {
		
		if (mRequest == null) {
			GofError.SetError(7, "GofHttpService:Must Prepare"); 
			return false;
		}
		else if (mReqPend) {
			GofError.SetError(7, "GofHttpService:ReqPend");
			return false;
		} else {
			// The listener clears mReqPend and mRequest when the request ends.
			mReqPend = true;
			mListener.recvLen = 0;
		}

		// A body given to a GET request is ignored without any error.
		if (ba_body != null) {
			if (mRequest instanceof HttpPost)
				SetBody(ba_body);
		}

		// The constructor gets the request and listener; no reference is kept here, and mRequest
		// still points to the request.
		new GofAsyncHttp(mRequest, mListener);

		return true;
	}
	
	
		public boolean RequestWithUri( String uri, boolean with_common_header_ ) {
						
			// Uses mMethodIsPost, set by SetHttpMethod; if Prepare fails, nothing is sent.
			if ( Prepare( uri, mMethodIsPost, null, with_common_header_ ) == false )
				return false;
			
			if ( Request() == false )
				return false;
			
			return true;
		}
		
		
		public boolean RequestWithUri( byte[] ba_uri, boolean is_post, byte[] ba_body, boolean with_common_header_ ) {

			String uri = GofStringUtil.utf8string(ba_uri);
			return RequestWithUri( uri, is_post, ba_body, with_common_header_ );
		}	
		
		
		public boolean RequestWithUri( String uri, boolean is_post, byte[] ba_body, boolean with_common_header_ ) {
			
			if ( Prepare( uri, is_post, ba_body, with_common_header_ ) == false )
				return false;
			
			if ( Request() == false )
				return false;
			
			return true;
		}

		
	/**
	 * Existing keys, the three built-in types included, keep their flags.
	 */
	public static void addMimeType(String key, int type_value) {
		
		if (!mMimeTypeMap.containsKey(key)) {
			mMimeTypeMap.put(key, type_value);
		}
	}
	
	
	public static void setResultAsByteArray(boolean flag) {
		wantResultAsByteArray = flag;
	}
	
	
	public static boolean isResultAsByteArray() {
		return wantResultAsByteArray;
	}	
	
	
	// JNI mode only
	public static void doJniRequest( int sender_key, URI uri, boolean is_post_method,
		HashMap<String,String> header, byte[] body ) {

		doRequest( sender_key, uri, is_post_method, header, body, null );
	}
	
	
	/**
	 * The request has no owning instance, so it cannot be cancelled from here. JNI mode is on
	 * exactly when no delegate is given.
	 */
	public static void doRequest( int sender_key, URI uri, boolean is_post_method,
		HashMap<String,String> header, byte[] body, IHttpListener delegate_ )
	{
		HttpUriRequest req = null;
		
		if (is_post_method) {
			req = new HttpPost(uri);
			req.setHeader("Content-Type", "application/x-www-form-urlencoded");

			// A POST always gets an entity made from body.
			final AbstractHttpEntity entity = new ByteArrayEntity(body);
			((HttpPost) req).setEntity(entity);

		} else {
			req = new HttpGet(uri);
		}
		
        if (header != null) {			
			Set<String> name_set = header.keySet();
			
			for (String name : name_set) {
			    String value = header.get(name);
			    req.setHeader( name, value );
			}
        }	
                
        GofHttpListener delegate = new GofHttpListener( null, sender_key,
					wantResultAsByteArray, delegate_ );
        delegate.setJNIMode( delegate_ == null );
        
        new GofAsyncHttp( req, delegate );
	}
	

	
		    
	/**
	 * On success the result is the response object's toString(), not the body. Example: with the
	 * prefix flag on, a failure gives "2" followed by the exception message.
	 */
	public static String syncRequestWithGet(String uri, boolean hasIntPrefix_suc_as_1_err_as2) {

		String result = "";
		HttpUriRequest req = new HttpGet(uri);
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse responseGet = client.execute( req );

			if (responseGet != null) {

				if (hasIntPrefix_suc_as_1_err_as2) {
					result = "1";
				}

				result += responseGet.toString();

			} else {
				if (hasIntPrefix_suc_as_1_err_as2) {
					result = "2";
				}
			}
		}

		catch (Exception e) {
			if (hasIntPrefix_suc_as_1_err_as2) {
				result = "2";
			}

			result += e.getMessage();
		}
		
		return result;
    }	
	

	    
	/**
	 * The "2" prefix stays when there is no response or no entity. So an entity-less response
	 * gives just "2", and an exception gives "2" plus its message.
	 */
	public static String syncRequestEntityWithGet(String uri, boolean hasIntPrefix_suc_as_1_err_as_2) {

		String result = "";
		HttpUriRequest req = new HttpGet(uri);
		HttpClient client = new DefaultHttpClient();
		
		// prefix stays "2" unless an entity is read
		if (hasIntPrefix_suc_as_1_err_as_2) {
			result = "2";
		}
		
		try {
			HttpResponse responseGet = client.execute(req);

			if (responseGet != null) {
				HttpEntity resEntityGet = responseGet.getEntity();

				if (resEntityGet != null) {
					if (hasIntPrefix_suc_as_1_err_as_2) {
						result = "1";
					}

					// EntityUtils.toString reads the whole body into one String.
					result += EntityUtils.toString(resEntityGet);
				}
			}
		}

		catch (Exception e) {
			result += e.getMessage();
		}
		
		return result;
    }	
	
	
	
	public static boolean asyncRequestWithGetJNI( int sender_key, String uri ) {
		return asyncRequestWithGetImpl( sender_key, uri, null, true );
	}

	
	public static boolean asyncRequestWithGet( int sender_key, String uri, IHttpListener delegate_ )
	{
		return asyncRequestWithGetImpl( sender_key, uri, delegate_, false);
	}
	

	
	/**
	 * Problems building the request, such as a URI HttpGet cannot parse, are logged, recorded as
	 * error 7, and reported as false.
	 */
	private static boolean asyncRequestWithGetImpl(int sender_key, String uri, IHttpListener delegate_,
		boolean jni_mode)
	{
		try {
			HttpUriRequest req = new HttpGet(uri);
			GofHttpListener delegate = new GofHttpListener( null, sender_key,
				wantResultAsByteArray, delegate_ );
			delegate.setJNIMode( jni_mode );
			new GofAsyncHttp(req, delegate);
			return true;			
		} catch (Exception e) {
			Log.e("devlog", "asyncRequestWithGetImpl Exception!! " + e.getMessage());
			GofError.SetError(7, e.getMessage());
			return false;
		}
	}
	    
	
    // text/* or a registered type without the binary bit counts as text
    public static boolean isTextMIME(Object resObj) {

    	// Example: "application/json; charset=utf-8" becomes "application/json" with flag 4; 4 & 1
    	// = 0, so it counts as text.
    	String mime = getMIMEType(resObj);
    	
    	if (mime == null) {
    		return false;
    	}    	
    	else if (mime.startsWith("text/")) {
    		return true;
    	}
    	else if (mMimeTypeMap.containsKey(mime)) {
    		// An unregistered type that does not start with "text/" counts as not text.
    		return ((mMimeTypeMap.get(mime) & MIME_TYPE_MASK_BINARY) == 0);
    	}
    	
    	else return false;
    }    
    
    
    /**
     * Compares for exact equality, so MIME_TYPE_JSON does not match "application/x-chjson" even
     * though 7 includes the JSON bit.
     */
    public static boolean isEqualMIME(Object resObj, int type_value) {    	
    	
    	String mime = getMIMEType(resObj);

    	if (mime == null) {
    		return false;
    	} else if (mMimeTypeMap.containsKey(mime)) {
    		return (mMimeTypeMap.get(mime) == type_value);
    	} else {
    		return false;
    	}
    }
    
    
    /**
     * resObj must be an HttpResponse that has an entity. Parameters after ';' are removed, and it
     * returns null when there is no Content-Type.
     */
    public static String getMIMEType(Object resObj) {
    	
    	HttpResponse response = (HttpResponse)resObj;
    	Header contentType = response.getEntity().getContentType();
    	if (contentType == null) {
    		return null;
    	}
    	return contentType.getValue().split(";")[0].trim();
    }
    
    
    /**
     * Only the first header with this name is read, and anything after ';' is dropped. It returns
     * "" rather than null when the header is missing.
     */
    public static String getValueFromHeader(Object resObj, String key) {
    	
    	HttpResponse response = (HttpResponse)resObj;
    	Header header = response.getFirstHeader(key);
    	
    	if (header != null) {
    		return header.getValue().split(";")[0].trim();
    	} else {
    		return "";
    	}
    }
	
	
    /**
     * It returns "" only when parsing throws. A URI that parses but has no host gives whatever
     * getHost returns.
     */
    public static String getHostName(String uri) {
    	
    	String hostName = "";
    	
    	try {
    		URI paramURI = new URI(uri);
    		hostName = paramURI.getHost();
    	} catch (Exception e) {
		}
    	
    	return hostName;
	}
}

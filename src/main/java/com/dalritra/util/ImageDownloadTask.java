/*
 * Downloads one image over HTTP on a background thread, scales it to a set size if one was given,
 * and reports the outcome to native code, tagged with the peer value given at creation. start runs
 * the task. doInBackground returns the decoded bitmap, or null on failure. onPostExecute, on the
 * UI thread, turns a bitmap into an ARGB int array for onResultSuccess, or calls onResultFail.
 * After cancelForced, cancellation is reported through onReslutCancelled.
 */
package com.dalritra.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import com.dalritra.gof2d.sys.MyLog;

import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
	public static final String TAG="ImageDownloadTask";
	private String url;
	int dest_width=0;
	int dest_height=0;
	Bitmap destBitmap=null;
	/**
	 * An opaque value handed back unchanged with every native callback, so native code can match
	 * each result to its request.
	 */
	int mCallbackPeer = 0;
	private native void onResultSuccess(int peer, int width, int height, int[] pixBuf);
	private native void onResultFail(int peer,  String errorMsg);
	private native void onReslutCancelled(int peer);
	
	public ImageDownloadTask() {
	}
	
	public ImageDownloadTask(String inUrl,int peer) {
		url = inUrl;
		mCallbackPeer = peer;
	}
	
	static ImageDownloadTask createTask(String inUrl,int peer) {
		MyLog.d(TAG, "createTask :"+inUrl);
		ImageDownloadTask task = new ImageDownloadTask(inUrl, peer);
		return task;
	}
	
	public void start() {
		MyLog.d(TAG, "start :"+url);
		this.execute(url);
	}
	public void cancelForced() {
		MyLog.d(TAG, "cancelForced :"+url);
		this.cancel(true);
	}

	@Override
    protected Bitmap doInBackground(String... arg0) {
        
        return downloadBitmap(arg0[0]);
    }
	
    @Override
    protected void onPostExecute(Bitmap bitmap) {
    	if(isCancelled()){
    		bitmap=null;
    		onTaskCancelled();
    	}
    	
    	if (bitmap != null) {
            destBitmap = bitmap;
            onCompeletSuccess(destBitmap);
        }
        else {
        	onCompleteFail("Error!!");
        }
    }
    
    /**
     * AsyncTask calls this instead of onPostExecute once cancel has been requested. A cancelled
     * download is therefore reported as cancelled, not as success or failure.
     */
    @Override
    protected void onCancelled() {
    	onTaskCancelled();
    }
    
    protected Bitmap downloadBitmap(String url){
    	Bitmap bitmap = null;
    	final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
    	final HttpGet getRequest = new HttpGet(url);
    	
    	try {
    		HttpResponse response = client.execute(getRequest);
    		final int statusCode = response.getStatusLine().getStatusCode();
    		// Any status other than 200 returns null without reading the body, and onPostExecute
    		// reports that as a failure.
    		if (statusCode != HttpStatus.SC_OK) { 
    			MyLog.d(TAG, "Error :" +  statusCode + "while downloading Form "+url);
    			return bitmap; 
    		}
    		
    		final HttpEntity entity = response.getEntity();
    		if ( entity != null ) {
    			InputStream inputStream = null;
    			try {
    				// getting contents from the stream 
    				inputStream = entity.getContent(); 
    				// decoding stream data back into image Bitmap that android understands 
    				Bitmap tempoBitmap = BitmapFactory.decodeStream(inputStream);
    				bitmap = resizeBitmap(tempoBitmap);
    			}
    			catch(Exception e) {
    				// Rethrown so the outer catch aborts the request. The inner finally still
    				// closes the stream and consumes the entity first.
    				throw e;
    			}
    			finally {
    				if (inputStream != null ) {
    					inputStream.close();
    				}
    				entity.consumeContent();
    			}
    		}
    	}
    	catch (Exception e) {
    		// Any network or decode error ends in a null result rather than an exception, so the
    		// caller sees only a failure report.
    		getRequest.abort();
    		MyLog.d(TAG, "Error :"+ "while downloading Form "+url);
    	}
    	finally {
    		if ( client != null ) {
    			// AndroidHttpClient has to be closed after use, and this finally block does that
    			// on every path.
    			client.close();
    		}
    	}
    	return bitmap;
    }
    
    private void onCompeletSuccess(Bitmap bitmap){
    	MyLog.d(TAG, "onCompeletSuccess");
    	int bw = bitmap.getWidth();
    	int bh = bitmap.getHeight();
    	int bRow = bitmap.getRowBytes();
    	// This value is only logged. For a 100-pixel-wide ARGB_8888 bitmap, bRow is 400 and
    	// bytePerPixel is 4.
    	int bytePerPixel = bRow / bw;
    	MyLog.d(TAG, "bitmap info >>bw="+bw+", bh="+bh+", bRow="+bRow+", bytePerPixel="+bytePerPixel);
    	
    	int pixels[] = getBitmapBuffer2(bitmap);
    	onResultSuccess(mCallbackPeer, bw, bh, pixels);
    }
    
    private void onCompleteFail(String errMsg){
    	MyLog.d(TAG, "onCompleteFail :"+errMsg);
    	onResultFail(mCallbackPeer, errMsg);
    }
    
    private void onTaskCancelled(){
    	MyLog.d(TAG, "onTaskCancelled");
    	this.onReslutCancelled(mCallbackPeer);
    }
    
    public void setSize(int inW,int inH){
    	this.dest_width = inW;
    	this.dest_height = inH;
    }
    
    public int getDestWidth(){
    	return this.dest_width;
    }
    
    public int getDestHeight(){
    	return this.dest_height;
    }
    
    public String getUrl() {
    	return url;
    }
    
    public Bitmap getBitmap() {
    	return destBitmap;
    }
    
    /**
     * Returns the raw pixel bytes in the bitmap's own config, row padding included: bh rows of
     * bRow bytes each. Returns null for a null bitmap or one with zero size.
     */
    public byte[] getBitmapBuffer(Bitmap bitmap) {
    	byte[] buffer = null;
    	ByteBuffer b_buffer;
    	
    	if (bitmap != null) {
    		int bw = bitmap.getWidth();
    		int bh = bitmap.getHeight();
    		int bRow = bitmap.getRowBytes();
    		MyLog.d(TAG, "getBitmapBuffer >>bw="+bw+", bh="+bh+", bRow="+bRow);
    		if (bw <= 0 || bh <= 0) {
    			MyLog.d(TAG, "getBitmapBuffer Error : mBitmap ERROR Size = 0");
            }
    		else {
    			b_buffer = ByteBuffer.allocate(bh * bRow);
    			b_buffer.rewind();
    			bitmap.copyPixelsToBuffer(b_buffer);
    			buffer = b_buffer.array();
    		}
    	}
    	return buffer;
    }
    
    public int[] getBitmapBuffer2 (Bitmap bitmap) {
    	int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
    	int pixels[] = new int[ bw * bh ];
    	// The stride equals the width, so pixels are packed row after row, and pixel (x, y) sits
    	// at index y * bw + x as a non-premultiplied ARGB int. A 4x3 bitmap gives 12 entries.
    	bitmap.getPixels(pixels, 0, bw, 0, 0, bw, bh);
    	return pixels;
    }
    
    private Bitmap resizeBitmap( Bitmap inBitmap ) {
    	Bitmap tbmp=inBitmap;
		
		if (inBitmap != null) {
			// Scaling happens only when both sizes were set to positive values through setSize
			// before start. It stretches to exactly that size without keeping the aspect ratio.
			// Otherwise the decoded bitmap is returned at its own size.
			if(dest_width>0 && dest_height>0){
				int ww = dest_width;
				int hh = dest_height;
				tbmp = Bitmap.createScaledBitmap(inBitmap, ww, hh, true);
			}
		}
		return tbmp;
	}
}

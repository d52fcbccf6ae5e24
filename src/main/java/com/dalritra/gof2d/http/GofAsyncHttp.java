/*
 * Runs one HTTP request on its own background thread, started by the constructor, and delivers
 * every result to the listener on the main thread through a Handler. The thread makes up to three
 * attempts, then posts either a failure or the response. After posting the response it blocks
 * until the main thread has handled it, so the listener can call cancel before any body is read.
 * The body is then read in 512-byte chunks, each posted as its own callback, followed by a finish
 * callback; recvData is a buffer the listener fills from those chunks.
 */
package com.dalritra.gof2d.http;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalritra.gof2d.sys.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.params.CoreProtocolPNames;

public class GofAsyncHttp {
    HttpClient httpClient;
    HttpUriRequest request;
    IListener delegate;
    /**
     * Bound to the main looper, so every listener callback runs on the UI thread, in the order
     * posted.
     */
    final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
    /**
     * Handshake flag for the response callback, guarded by this object's monitor.
     */
    boolean didReceiveResponseProcessed;
    /**
     * Not written by this class; the listener appends received chunks to it.
     */
    ByteArrayOutputStream recvData = new ByteArrayOutputStream();
    /**
     * Set by cancel and read once, after the response handshake.
     */
    boolean canceled;

    public interface IListener {
        /**
         * This method should return true if no need to check certificate
         */
        public boolean noNeedToVerifySSLCerts();

        /**
         * @param connection the request
         */
        public void connectionDidFinishLoading(GofAsyncHttp connection);

        /**
         * @param recv_data - 리얼데이터와 꼬리표가 합쳐진 데이터중 이번에 읽은 새데이터
         * @param read_len  - 새로 읽은 길이
         */
        public void connectionDidReceiveData(GofAsyncHttp connection, byte[] recv_data, int read_len);

        /**
         * reponse code, header, 해더값과 관련한 감이 잡힌다
         */
        public void connectionDidReceiveResponse(GofAsyncHttp connection, HttpResponse response);

        /**
         * in case data receive is failed.
         */
        public void connectionDidFailWithError(GofAsyncHttp connection, Exception e);

        /**
         * this method should return true if certificate verify is done
         */
        public boolean SSLCertFingerprintMatches(byte[] keybuf);
    }

    public GofAsyncHttp(HttpUriRequest request_, IListener delegate_) {
        Log.e("devuser", "GofAsyncHttp Build.VERSION.SDK_INT " + Build.VERSION.SDK_INT);
        
        httpClient = GofHttpClient.createClient(Build.VERSION.SDK_INT, delegate_);
        // Disables Expect: 100-continue, so request bodies are sent without waiting for a 100
        // Continue reply.
        httpClient.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
        this.request = request_;
        this.delegate = delegate_;
        Thread th = new Thread() {
            public void run() {
                HttpResponse temp_response = null; 
                boolean request_exe_done = false;
                int try_count;
                Exception catch_e = null;
                // Only an SSLException, a ConnectTimeoutException or a SocketTimeoutException
                // whose message contains SSL leads to another attempt; any other exception sets
                // try_count to 100 and ends the loop. Example: two connect timeouts then success
                // make three attempts with request_exe_done true; a plain read timeout fails after
                // one.
                for (try_count = 0; try_count < 3; ++try_count) {
                    try {
                        temp_response = httpClient.execute(GofAsyncHttp.this.request);
                        request_exe_done = true;
                        
                    } catch (SSLException e) {
                        catch_e = e;
                    } catch (ConnectTimeoutException e) {
                        catch_e = e;
                    } catch (SocketTimeoutException e) {
                    	catch_e = e;
                    	String err_msg = e.getMessage();
                    	int ssl_pos = (err_msg == null) ? -1 : err_msg.indexOf("SSL");
                    	if (ssl_pos < 0) {
                    		// SSL 에러가 아니면...
                    		try_count = 100;
                    	}
                    } catch (Exception e) {
                    	catch_e = e;
                    	try_count = 100;
                    }
                    
                    if (request_exe_done)
                    	break;
                }

                if( !request_exe_done ) {
                	// catch_e is set here, because every attempt that did not finish stored its
                	// exception.
                	catch_e.printStackTrace();
                    final Exception fe = catch_e;
                    GofAsyncHttp.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            GofAsyncHttp.this.delegate.connectionDidFailWithError(GofAsyncHttp.this, fe);
                        }
                    });
                } else {
                    final HttpResponse response = temp_response;
                    try {
                        // delegate : connectionDidReceiveResponse
                        GofAsyncHttp.this.didReceiveResponseProcessed = false;
                        // The flag was reset just before this post, so the wait below blocks until
                        // the main thread has run the response callback.
                        GofAsyncHttp.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                GofAsyncHttp.this.delegate.connectionDidReceiveResponse(GofAsyncHttp.this, response);
                                synchronized (GofAsyncHttp.this) {
                                    GofAsyncHttp.this.didReceiveResponseProcessed = true;
                                    GofAsyncHttp.this.notifyAll();
                                }
                            }
                        });
                        // The loop rechecks the flag, which covers a callback that finished before
                        // wait and any spurious wakeup.
                        synchronized (GofAsyncHttp.this) {
                            while (!GofAsyncHttp.this.didReceiveResponseProcessed) {
                                GofAsyncHttp.this.wait();
                            }

                            // request got canceled
                            if (canceled) {
                                // A cancel during the response callback ends the thread here, with
                                // no finish or failure callback.
                                return;
                            }
                        }
                    } catch (final Exception e) {
                    	MyLog.d("http", "GofAsyncHttp.run #2");
                        e.printStackTrace();
                        GofAsyncHttp.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                GofAsyncHttp.this.delegate.connectionDidFailWithError(GofAsyncHttp.this, e);
                            }
                        });
                        return ;
                    }

                    // Chunk and finish posts queue in order on one Handler, so the listener
                    // receives every chunk before the finish; a read error instead posts a failure
                    // after the chunks already sent.
                    try {
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            InputStream is = entity.getContent();
                            for (;;) {
                                // A new array each pass, because the posted Runnable reads it
                                // later on the main thread and a reused buffer could be
                                // overwritten by the next read first.
                                final byte data[] = new byte[512]; 
                                final int cb = is.read(data);
                                if (cb == -1)
                                    break;
                                // delegate : connectionDidReceiveData
                                GofAsyncHttp.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        GofAsyncHttp.this.delegate.connectionDidReceiveData(GofAsyncHttp.this, data, cb);
                                    }
                                });
                            }
                        }
                        // delegate : connectionDidFinishLoading
                        GofAsyncHttp.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                GofAsyncHttp.this.delegate.connectionDidFinishLoading(GofAsyncHttp.this);
                            }
                        });
                    } catch (final Exception e) {
                    	MyLog.d("http", "GofAsyncHttp.run #3");
                        e.printStackTrace();
                        GofAsyncHttp.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                GofAsyncHttp.this.delegate.connectionDidFailWithError(GofAsyncHttp.this, e);
                            }
                        });
                        return ;
                    }
                }
            }
        };
        th.start();
    }

    /**
     * to cancel before receive data finish.
     */
    public void cancel() {
        // Aborts the request and then sets the flag under the monitor; nothing is notified, since
        // the flag is checked only after the response handshake.
        request.abort();
        synchronized (this) {
            canceled = true;
        }
    }
}

package kr.co.ixmenex.api;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A reward request: onPreExecute(), then call(), then onSuccessfulResult() when the parsed reply's
 * RESULT_CODE is positive, otherwise onUnsuccessfulResult(). future() wraps that run for an
 * executor; execute() runs it on a new thread, off the UI thread. When onPreExecute or call throws,
 * neither result hook runs (the caller has reported the failure already) and the exception stays
 * in the future.
 */
public abstract class IxmeNexBaseAsyncTask<T extends Map<String, String>> {

	public abstract T call() throws Exception;

	public void onPreExecute() throws Exception {
	}

	public abstract void onSuccessfulResult(T result);

	public abstract void onUnsuccessfulResult(T result);

	public FutureTask<T> future() {
		return new FutureTask<T>(new Callable<T>() {
			@Override
			public T call() throws Exception {
				onPreExecute();
				T result = IxmeNexBaseAsyncTask.this.call();
				// A missing or non-numeric RESULT_CODE throws here, so neither hook runs. A
				// RESULT_CODE of 0 counts as unsuccessful.
				if (NetworkResult.from(result).getResultCode() > 0) {
					onSuccessfulResult(result);
				} else {
					onUnsuccessfulResult(result);
				}
				return result;
			}
		});
	}

	public void execute() {
		// Each call starts a new thread with a fresh future. Its result and any exception are not
		// passed back to the caller.
		new Thread(future()).start();
	}
}

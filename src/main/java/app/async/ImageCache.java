/*
 * Declares one asynchronous call taking a data class, executor and result callback.
 */
package app.async;

import app.callback.ResultCallback;

import java.util.concurrent.Executor;

public interface ImageCache 
{
	public void execute(Class dataClass, Executor executor, ResultCallback callback);
}

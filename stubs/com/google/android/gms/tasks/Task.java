// Stand-in for Google Play services' com.google.android.gms.tasks.Task: an already finished task,
// which calls each listener at once with its result or its failure.
package com.google.android.gms.tasks;

public class Task<TResult> {

	private final TResult result;
	private final Exception exception;

	/** A finished task: succeeded with result when exception is null, else failed with it. */
	public Task(TResult result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
		if (exception == null) {
			// Runs at once here; Play services posts listeners to the main thread.
			listener.onSuccess(result);
		}
		return this;
	}

	public Task<TResult> addOnFailureListener(OnFailureListener listener) {
		if (exception != null) {
			listener.onFailure(exception);
		}
		return this;
	}
}

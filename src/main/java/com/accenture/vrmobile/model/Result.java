/*
 * Carries a task's value and its error side by side. Both start null, a task sets one of them, and
 * the caller tests getError to choose the branch.
 */
package com.accenture.vrmobile.model;

/**
 * The outcome of a background task: either a value or the error that stopped it.
 */
public class Result<T> {

	private T value;
	private Exception error;

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	/**
	 * Null when the task succeeded.
	 */
	public Exception getError() {
		return error;
	}

	public void setError(Exception error) {
		this.error = error;
	}
}

/*
 * Carries an integer result that starts at zero and an error text that starts empty; existeErro
 * turns that text into a flag.
 */
package pt.airc.tray.models;

import io.netty.util.internal.StringUtil;

public class DialogAssinaturaReturn {
		
	private int returnValue = 0;
		
	private String exception = "";

	@Override
	public String toString() {
		return "DialogAssinaturaReturn [returnValue=" + returnValue + ", exception=" + exception + "]";
	}

	public int getReturnValue() {
		return returnValue;
	}

	public void setReturnValue(int returnValue) {
		this.returnValue = returnValue;
	}

	public String getException() {
		return exception;
	}

	/**
	 * A null or empty exception text counts as no error, so setting either value clears the error
	 * state.
	 */
	public boolean existeErro() {
		return !StringUtil.isNullOrEmpty(this.exception);
	}

	public void setException(String exception) {
		this.exception = exception;
	}
	
}

package com.brivotia.fliplus.utils.download;

/**
 * Thrown when external storage has too little free space for a download's body.
 */
public class NoSpaceException extends Exception {

	public NoSpaceException(String message) {
		super(message);
	}
}

// Stand-in for the eID SDK's error.
package be.ralrilix.eidsdk;

public class EidReaderException extends Exception {
	public EidReaderException(String message) {
		super(message);
	}
}

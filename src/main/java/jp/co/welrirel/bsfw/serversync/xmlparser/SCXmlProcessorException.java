/*
 * Checked exception the parser hooks may throw; parseXml catches it and returns false.
 */
package jp.co.welrirel.bsfw.serversync.xmlparser;

public class SCXmlProcessorException extends Exception {
	private static final long serialVersionUID = -39947814107393797L;

	SCXmlProcessorException(String __detailMessage) {
		super(__detailMessage);
	}
}

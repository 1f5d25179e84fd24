/*
 * Checked exception that carries only a message string.
 */
package fi.beldelio.beldelio.pdf;

public class SHWPDFException extends Exception {

    public SHWPDFException(String message) {
        super(message);
    }
}

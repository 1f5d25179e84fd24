/*
 * Callback contract for receiving one event whose payload is a string.
 */
package fi.beldelio.beldelio;

public interface BeldelioCoreEventListener {

    void onEvent(String data);

}

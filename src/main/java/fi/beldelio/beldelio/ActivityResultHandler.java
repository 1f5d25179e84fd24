/*
 * Callback that receives an activity result's result code and data.
 */
package fi.beldelio.beldelio;

import android.content.Intent;

public interface ActivityResultHandler {
    void handle(int resultCode, Intent data);
}

/*
 * Starts an OAuth authorization in a browser custom tab through AppAuth, building the request from
 * one full authorization URL whose query carries the client ID, redirect URI, scope and similar
 * fields. authorize parses that URL and moves each known query field into the request builder. It
 * then launches the browser from MainActivity and leaves the promise with a one-time result
 * handler keyed by AUTH_ACTIVITY_CODE. The promise only learns whether the flow was canceled; no
 * code or token is read from the result here.
 */
package fi.beldelio.beldelio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Hashtable;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

public class BeldelioAuthModule extends ReactContextBaseJavaModule {

    static final String PARAM_REDIRECT_URI = "redirect_uri";
    static final String PARAM_RESPONSE_MODE = "response_mode";
    static final String PARAM_CLIENT_ID = "client_id";
    static final String PARAM_RESPONSE_TYPE = "response_type";
    static final String PARAM_SCOPE = "scope";
    static final String PARAM_STATE = "state";
    static final String PARAM_CODE_CHALLENGE = "code_challenge";
    static final String PARAM_CODE_CHALLENGE_METHOD = "code_challenge_method";
    static final String PARAM_DISPLAY = "display";
    static final String PARAM_LOGIN_HINT = "login_hint";
    static final String PARAM_PROMPT = "prompt";
    static final String PARAM_ACCESS_TYPE = "access_type";
    /**
     * These are the only query keys authorize looks for; any other key in the authorization URL is
     * dropped.
     */
    private static final String[] BUILT_IN_PARAMS = {
            PARAM_CLIENT_ID,
            PARAM_CODE_CHALLENGE,
            PARAM_CODE_CHALLENGE_METHOD,
            PARAM_DISPLAY,
            PARAM_LOGIN_HINT,
            PARAM_PROMPT,
            PARAM_REDIRECT_URI,
            PARAM_RESPONSE_MODE,
            PARAM_RESPONSE_TYPE,
            PARAM_SCOPE,
            PARAM_STATE,
            PARAM_ACCESS_TYPE,
    };

    /**
     * The same request code registers the one-time handler and starts the browser activity, so
     * MainActivity can match the result to this call.
     */
    static final int AUTH_ACTIVITY_CODE = 100;

    private final ReactApplicationContext reactContext;

    public BeldelioAuthModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }


    @Override
    public String getName() {
        return "BeldelioAuth";
    }


    @ReactMethod
    public void authorize(String authEndpoint, String tokenEndpoint, Promise promise) {
        Uri authEndpointUri = Uri.parse(authEndpoint);
        Uri tokenEndpointUri = Uri.parse(tokenEndpoint);

        // client ID, response type and redirect URI come from the authorization endpoint's query
        String clientId = authEndpointUri.getQueryParameter(PARAM_CLIENT_ID);
        String responseType = authEndpointUri.getQueryParameter(PARAM_RESPONSE_TYPE);
        Uri redirectUri = Uri.parse(authEndpointUri.getQueryParameter(PARAM_REDIRECT_URI));

        // The endpoint is reduced to its bare form because its query fields are passed through the
        // builder instead.
        Uri authEndpointUriBase = authEndpointUri.buildUpon().clearQuery().build();
        // The token endpoint is used as given, query included; it only fills the service
        // configuration.
        Uri tokenEndpointUriBase = tokenEndpointUri.buildUpon().build();

        AuthorizationService authService = new AuthorizationService(reactContext);

        AuthorizationRequest.Builder requestBuilder = new AuthorizationRequest.Builder(
                new AuthorizationServiceConfiguration(authEndpointUriBase, tokenEndpointUriBase),
                clientId,
                responseType,
                redirectUri);


        // no PKCE
        requestBuilder.setCodeVerifier(null);

        // any other parameters from the endpoint are passed as additional parameters
        Hashtable<String, String> additionalParams = new Hashtable<>();
        // Example: "...?client_id=app&scope=openid%20profile&prompt=login&access_type=offline"
        // sets scope "openid profile" and prompt "login" on the builder, and sends access_type as
        // an additional parameter.
        for (String param : BUILT_IN_PARAMS) {
            String val = authEndpointUri.getQueryParameter(param);

            switch (param) {
                // These are skipped: the first group already went into the builder constructor,
                // and the URL's own code challenge fields are dropped because no PKCE is used.
                case PARAM_CLIENT_ID:
                case PARAM_CODE_CHALLENGE:
                case PARAM_CODE_CHALLENGE_METHOD:
                case PARAM_REDIRECT_URI:
                case PARAM_RESPONSE_TYPE:
                    // ignore
                    break;

                case PARAM_LOGIN_HINT:
                    requestBuilder.setLoginHint(val);
                    break;
                case PARAM_PROMPT:
                    requestBuilder.setPrompt(val);
                    break;
                case PARAM_SCOPE:
                    requestBuilder.setScope(val);
                    break;
                case PARAM_STATE:
                    requestBuilder.setState(val);
                    break;
                case PARAM_DISPLAY:
                    requestBuilder.setDisplay(val);
                    break;
                case PARAM_RESPONSE_MODE:
                    requestBuilder.setResponseMode(val);
                    break;

                default:
                    // Only access_type reaches this branch; absent keys are skipped because
                    // Hashtable rejects null values.
                    if (val != null) {
                        additionalParams.put(param, val);
                    }
            }
        }
        requestBuilder.setAdditionalParameters(additionalParams);

        AuthorizationRequest fullLoginReq = requestBuilder.build();


        // execute the full login request in the browser
        Intent intent = authService.getAuthorizationRequestIntent(fullLoginReq,
                authService.createCustomTabsIntentBuilder(fullLoginReq.toUri()).build());
        // Only MainActivity can route the activity result back to a registered handler, so any
        // other foreground activity, or none, rejects the promise.
        Activity currentActivity = reactContext.getCurrentActivity();
        if (currentActivity instanceof MainActivity) {
            ((MainActivity) currentActivity).registerOneTimeActivityResultHandler(
                    AUTH_ACTIVITY_CODE,
                    new BeldelioAuthModule.AuthResultHandler(promise)
            );
            currentActivity.startActivityForResult(intent, AUTH_ACTIVITY_CODE);
        } else {
            promise.reject(new Exception("No current activity to sign in from"));
        }
        // The service is disposed as soon as the intent is started; the result comes back through
        // the registered handler, not through this service.
        authService.dispose();
    }

    /**
     * Settles the promise held from authorize once MainActivity delivers the result for
     * AUTH_ACTIVITY_CODE.
     */
    private class AuthResultHandler implements ActivityResultHandler {
        Promise promise;

        AuthResultHandler(Promise promise) {
            this.promise = promise;
        }

        @Override
        public void handle(int resultCode, Intent intent) {
            // Reports "canceled" only when the result is RESULT_CANCELED and an intent came back.
            // A cancel with a null intent, and every other result code, resolve "ok".
            if (resultCode == Activity.RESULT_CANCELED && intent != null) {
                promise.resolve("canceled");
            } else {
                promise.resolve("ok");
            }
        }
    }
}

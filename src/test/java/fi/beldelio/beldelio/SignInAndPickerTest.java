/*
 * Starts BeldelioAuth and DocumentPickerModule methods as JavaScript would, through call, which
 * hands back a JsPromise. The tests then read the activity each method started, through
 * Robolectric's ShadowActivity, and play the user's answer by passing a result for request code
 * 100 to the activity's onActivityResult. Sign-in needs a browser the AppAuth library can find,
 * which installBrowser provides; picks need content providers, which Documents plays under several
 * authorities, each serving files written to the temporary folder. What the promise resolved or
 * rejected with is what gets checked.
 */
package fi.beldelio.beldelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.facebook.react.bridge.ReadableArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** BeldelioAuth's sign-in request and DocumentPickerModule's picks, through MainActivity's results. */
public class SignInAndPickerTest extends AppTest {
    /**
     * Holds one folder per document id, removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Installs a browser, as a phone has one: AppAuth opens the sign-in page in it. */
    private void installBrowser() {
        // AppAuth reads a browser package's signatures and versionName when it describes it, so
        // both are filled in.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.versionName = "1.0";
        browser.signatures = new Signature[]{new Signature("0102")};
        shadowOf(activity.getPackageManager()).installPackage(browser);
        ComponentName component = new ComponentName(browser.packageName, "Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        // The activity is registered first, then given a filter that makes it answer browsable
        // https and http VIEW intents, the kind AppAuth looks for.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void authorizeStartsTheRequestFromTheEndpointsQueryAndResolvesItsResult() throws Exception {
        installBrowser();
        // The first argument is the authorization endpoint with the whole request as its query,
        // the second the token endpoint.
        JsPromise signIn = call("BeldelioAuth", "authorize",
                "https://login.example.com/authorize?client_id=app&response_type=code"
                        + "&redirect_uri=fi.beldelio:/done&scope=openid%20email&state=s1&prompt=login"
                        + "&login_hint=me@example.com&display=page&response_mode=query"
                        + "&access_type=offline&code_challenge=ignored",
                "https://login.example.com/token");

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        // The started intent carries the browser intent under "authIntent"; that intent's data is
        // the sign-in page address.
        Uri request = ((Intent) started.intent.getParcelableExtra("authIntent")).getData();
        assertEquals("https://login.example.com/authorize",
                request.buildUpon().clearQuery().build().toString());
        Map<String, String> expected = new HashMap<>();
        expected.put("client_id", "app");
        expected.put("response_type", "code");
        expected.put("redirect_uri", "fi.beldelio:/done");
        expected.put("scope", "openid email");
        expected.put("state", "s1");
        expected.put("prompt", "login");
        expected.put("login_hint", "me@example.com");
        expected.put("display", "page");
        expected.put("response_mode", "query");
        expected.put("access_type", "offline");
        // The key is the assertion message, so a mismatch names the parameter; scope must come
        // back decoded, with a space for %20.
        for (Map.Entry<String, String> parameter : expected.entrySet()) {
            assertEquals(parameter.getKey(), parameter.getValue(), request.getQueryParameter(parameter.getKey()));
        }
        // The code_challenge given in the query must not reach the request, and no other value may
        // take its place.
        assertEquals(null, request.getQueryParameter("code_challenge"));

        // A cancelled sign-in resolves, rather than rejects, with the string "canceled".
        activity.onActivityResult(100, Activity.RESULT_CANCELED, new Intent());
        assertEquals("canceled", signIn.resolved());

        // A second sign-in, after the first settled, reuses request code 100; RESULT_OK with an
        // empty intent resolves "ok".
        JsPromise again = call("BeldelioAuth", "authorize",
                "https://login.example.com/authorize?client_id=app&response_type=code&redirect_uri=fi.beldelio:/done",
                "https://login.example.com/token");
        activity.onActivityResult(100, Activity.RESULT_OK, new Intent());
        assertEquals("ok", again.resolved());
    }

    /** Plays a phone's media store and documents providers: a row and a file per document id. */
    public static class Documents extends ContentProvider {
        /**
         * Shared by every instance, one per registered authority, and keyed by document id, so any
         * authority can serve any document.
         */
        static final Map<String, File> files = new HashMap<>();

        private static File file(Uri uri, String[] selectionArgs) {
            // A media store query passes the id as its first selection argument; otherwise the id
            // is the URI's last segment. Only what follows the last ':' counts: "image:1" gives
            // "1", and "4", with no ':', stays "4" because lastIndexOf gives -1.
            String segment = selectionArgs != null ? selectionArgs[0] : uri.getLastPathSegment();
            return files.get(segment.substring(segment.lastIndexOf(':') + 1));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            File file = file(uri, selectionArgs);
            // The same two columns whatever projection is asked for: the file's path as DATA and
            // its name as DISPLAY_NAME.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA, OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{file.getPath(), file.getName()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opened read-only whatever mode is asked for.
            return ParcelFileDescriptor.open(file(uri, null), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Nothing is written through this provider: no type, no inserted row, no change.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private Uri document(String authority, String id, String name, String text) throws Exception {
        // A folder per id keeps documents with the same file name apart.
        File file = new File(tmp.newFolder(id), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Documents.files.put(id, file);
        // The id goes into the path as "image%3A" plus the id, whose decoded last segment is
        // "image:" plus the id.
        return Uri.parse("content://" + authority + "/document/image%3A" + id);
    }

    private String copied(ReadableArray paths, int index) throws Exception {
        File file = new File(paths.getString(index));
        // The copy must lie directly in the app's cache folder, not anywhere below it.
        assertEquals(activity.getCacheDir(), file.getParentFile());
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void pickedDocumentsAreCopiedIntoTheCacheFolder() throws Exception {
        // One provider per authority: "media" answers media store queries, and the others are the
        // document providers the picks come from.
        for (String authority : new String[]{"media", "com.android.providers.media.documents",
                "com.google.android.apps.docs.storage", "com.android.providers.downloads.documents"}) {
            Robolectric.buildContentProvider(Documents.class).create(authority);
        }
        // The pick needs this permission; the rejection test runs without it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Uri one = document("com.android.providers.media.documents", "1", "one.pdf", "first");
        Uri two = document("com.android.providers.media.documents", "2", "two.pdf", "second");
        Uri drive = document("com.google.android.apps.docs.storage", "3", "three.pdf", "third");
        // Document 4 is written through document, but picked by a plain downloads URI whose last
        // segment is just the number.
        document("com.android.providers.downloads.documents", "4", "four.pdf", "fourth");
        Uri download = Uri.parse("content://com.android.providers.downloads.documents/document/4");

        JsPromise single = call("DocumentPickerModule", "pickDocuments", "*/*", false);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertTrue(started.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", started.intent.getType());
        // The default of true makes a missing extra fail, so false must be set explicitly.
        assertFalse(started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        // A single pick returns its document as the intent's data.
        activity.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(one));
        ReadableArray paths = (ReadableArray) single.resolved();
        assertEquals(1, paths.size());
        assertEquals("first", copied(paths, 0));

        JsPromise several = call("DocumentPickerModule", "pickDocuments", "*/*", true);
        // Here the default is false, so the extra must be set to true.
        assertTrue(shadowOf(activity).getNextStartedActivityForResult().intent
                .getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Several picks come back as ClipData in pick order, from three different authorities; the
        // paths must keep that order.
        ClipData clip = ClipData.newRawUri("", two);
        clip.addItem(new ClipData.Item(drive));
        clip.addItem(new ClipData.Item(download));
        Intent picked = new Intent();
        picked.setClipData(clip);
        activity.onActivityResult(100, Activity.RESULT_OK, picked);
        paths = (ReadableArray) several.resolved();
        assertEquals(3, paths.size());
        assertEquals("second", copied(paths, 0));
        assertEquals("third", copied(paths, 1));
        assertEquals("fourth", copied(paths, 2));
    }

    @Test
    public void aPickRejectsWithoutPermissionAndACancelledPickResolvesNothing() throws Exception {
        // Without READ_EXTERNAL_STORAGE the pick rejects before any activity result is given.
        assertTrue(call("DocumentPickerModule", "pickDocuments", "*/*", false).rejected()
                .contains("No permission to pick files"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        JsPromise cancelled = call("DocumentPickerModule", "pickDocuments", "*/*", false);
        // A cancelled pick with no intent at all resolves with an empty array.
        activity.onActivityResult(100, Activity.RESULT_CANCELED, null);
        assertEquals(0, ((ReadableArray) cancelled.resolved()).size());
    }
}

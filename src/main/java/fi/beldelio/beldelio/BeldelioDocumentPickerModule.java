/*
 * Lets JavaScript pick one or more documents with the system picker and get back paths to copies
 * of them in the app's cache directory. pickDocuments stores its promise in pickerPromise, checks
 * storage permission and starts the picker. onActivityResult later turns each returned content URI
 * into a local file through getPathFromURI and resolves that same promise. The copy comes either
 * from a file path found in the media store or straight from the provider's stream, and is always
 * written under the cache directory with the document's display name.
 */
package fi.beldelio.beldelio;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

public class BeldelioDocumentPickerModule extends ReactContextBaseJavaModule implements ActivityEventListener {


    /**
     * onActivityResult matches this code to tell picker results from other activity results this
     * listener receives.
     */
    private static final int PICK_DOC_CODE = 100;
    private final ReactApplicationContext reactContext;
    /**
     * Holds the promise of the pick in progress; it is set on each call, so starting a second pick
     * before the first returns replaces the first promise.
     */
    private Promise pickerPromise;

    public BeldelioDocumentPickerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Registering here is what makes onActivityResult receive the picker's result.
        reactContext.addActivityEventListener(this);
    }

    @ReactMethod
    public void pickDocuments(String type, boolean pickMultiple, Promise promise) {
        try {
            pickerPromise = promise;
            // Without READ_EXTERNAL_STORAGE the promise is rejected and no picker is shown.
            if (ContextCompat.checkSelfPermission(getCurrentActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                promise.reject(new Exception("No permission to pick files"));
            } else {
                showDocumentPicker(pickMultiple);
            }
        } catch (Exception e) {
            pickerPromise.reject(e);
        }
    }

    public void showDocumentPicker(boolean pickMultiple) {
        try {
            Intent intent;
            // ACTION_OPEN_DOCUMENT exists from KitKat on; older versions fall back to ACTION_PICK.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            } else {
                intent = new Intent(Intent.ACTION_PICK);
            }

            // CATEGORY_OPENABLE limits the choice to documents that can be opened as a stream,
            // which the copy steps need.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, pickMultiple);
            intent.setType("*/*");

            // The result returns asynchronously to onActivityResult with PICK_DOC_CODE, and the
            // promise stays pending until then.
            getReactApplicationContext().startActivityForResult(intent, PICK_DOC_CODE, Bundle.EMPTY);
        } catch (Exception e) {
            pickerPromise.reject(e);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Builds the array of cached paths: one from getData for a single pick, or one per ClipData
     * item for a multiple pick.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        WritableArray paths = new WritableNativeArray();

        switch (requestCode) {
            case PICK_DOC_CODE:
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    try {
                        if (intent.getData() != null) {
                            Uri uri = intent.getData();
                            String path = getPathFromURI(uri);
                            // A single pick with no path adds nothing, so the array is empty;
                            // multiple-pick items are pushed as returned, even null.
                            if (path != null) {
                                paths.pushString(path);
                            }
                        } else if (intent.getClipData() != null) {
                            int cnt = intent.getClipData().getItemCount();
                            for (int i = 0; i < cnt; i++) {
                                paths.pushString((getPathFromURI(intent.getClipData().getItemAt(i).getUri())));
                            }
                        }

                        pickerPromise.resolve(paths);

                    } catch (Exception e) {
                        pickerPromise.reject(e);
                    }
                } else {
                    // A canceled picker or a missing intent resolves an empty array rather than
                    // rejecting.
                    pickerPromise.resolve(paths);
                }

                break;
        }

    }

    /**
     * Returns a cache path for the document. It uses the media store path lookup on Jelly Bean
     * through KitKat and document IDs after KitKat, and throws below Jelly Bean.
     */
    public String getPathFromURI(Uri uri) throws Exception {
        String path = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if (isGoogleDriveDocument(uri)) {
                String displayName = getName(uri);
                path = getGoogleDriveFilePath(uri, reactContext, displayName);
            } else {
                String[] proj = {MediaStore.Images.Media.DATA};
                CursorLoader cLoader = new CursorLoader(reactContext, uri, proj, null, null, null);
                Cursor cursor = cLoader.loadInBackground();
                if (cursor != null) {
                    try {
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();

                        String displayName = getName(uri);
                        String realPath = cursor.getString(column_index);
                        File file = cacheFile(reactContext.getCacheDir(), displayName);
                        copyFile(new File(realPath), file);
                        path = file.getPath();
                    } finally {
                        cursor.close();
                    }
                }
            }
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            if (isGoogleDriveDocument(uri)) {
                String displayName = getName(uri);
                path = getGoogleDriveFilePath(uri, reactContext, displayName);
            } else {
                String wholeID = DocumentsContract.getDocumentId(uri);
                // Document IDs are split at the colon: "image:42" gives ["image", "42"], and 42 is
                // matched against the image table's _ID. An ID with no colon has one part and
                // skips the query.
                String[] idParts = wholeID.split(":");
                String[] column = {MediaStore.Images.Media.DATA};
                String sel = MediaStore.Images.Media._ID + "=?";
                // Only a "type:id" document can have an image row; any other, such as a
                // download, is copied from its stream.
                Cursor cursor = idParts.length < 2 ? null : reactContext.getContentResolver().
                        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{idParts[1]}, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(column[0]);
                        String realPath = cursor.getString(columnIndex);

                        String displayName = getName(uri);
                        File file = cacheFile(reactContext.getCacheDir(), displayName);
                        copyFile(new File(realPath), file);
                        path = file.getPath();
                    } else {
                        // With no matching image row, the content is copied from the provider's
                        // stream, the same way as a Drive document.
                        path = getGoogleDriveFilePath(uri, reactContext, getName(uri));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } else {
            throw new Exception("Not supported Android version");
        }
        return path;
    }

    /**
     * Reads the DISPLAY_NAME column of the first row the provider returns for the URI; that name
     * becomes the cache file name.
     */
    private String getName(Uri uri) {
        Cursor cursor = reactContext.getContentResolver().query(uri, null, null, null, null);
        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        cursor.moveToFirst();
        String displayName = cursor.getString(nameIndex);
        cursor.close();
        return displayName;
    }

    public boolean isGoogleDriveDocument(Uri uri) {
        // Documents from this authority are always streamed into the cache rather than looked up
        // in the media store.
        return "com.google.android.apps.docs.storage".equals(uri.getAuthority());
    }

    private String getGoogleDriveFilePath(Uri uri, ReactApplicationContext context, String displayName) throws Exception {
        File file = cacheFile(context.getCacheDir(), displayName);
        return downloadFromUrl(uri, file);
    }

    /**
     * Keeps the copy inside dir: getName drops any directory part, so "a/../x.pdf" becomes
     * "x.pdf". The canonical check rejects names such as "..", whose file would resolve outside
     * dir. A name already in the cache maps to the same file, which the copy then overwrites.
     */
    private File cacheFile(File dir, String name) throws IOException {
        File file = new File(dir, new File(name).getName());
        File parent = file.getCanonicalFile().getParentFile();
        if (parent == null || !parent.equals(dir.getCanonicalFile())) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    private String downloadFromUrl(Uri uri, File file) throws Exception {
        InputStream is = null;
        FileOutputStream os = null;
        Cursor cursor = reactContext.getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();

        try {
            is = reactContext.getContentResolver().openInputStream(uri);
            ReadableByteChannel rbc = Channels.newChannel(is);
            os = new FileOutputStream(file);
            // A count of Long.MAX_VALUE lets transferFrom copy until the source stream ends, so
            // the document's size need not be known.
            os.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
            return file.getPath();
        } catch (Exception e) {
            // Failures reach the caller unchanged after the finally block closes the streams and
            // the cursor.
            throw e;
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void copyFile(File src, File dst) throws IOException {
        java.nio.channels.FileChannel inChannel = null;
        java.nio.channels.FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            // One transfer of the source's full size. The destination is truncated on open, so an
            // earlier copy with the same name is replaced.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }


    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "DocumentPickerModule";
    }

    @Override
    public void onNewIntent(Intent intent) {

    }
}

/*
 * Gives JavaScript two file operations through the "AssetModule" bridge module: joining several
 * files end to end into one, and copying a byte range of one file into a new file. Each method
 * stands alone and keeps no state between calls. Each answers through its promise with the path of
 * the file it wrote, so callers can pass that path into later calls.
 */
package fi.beldelio.beldelio;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.UUID;

public class BeldelioAssetModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;

    public BeldelioAssetModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }


    @Override
    public String getName() {
        // JavaScript reaches these methods under this name, not under the class name.
        return "AssetModule";
    }


    @ReactMethod
    public void combineChunkFiles(ReadableArray files, Promise promise) {
        // The output stream is opened lazily on the first entry, so its name follows the first
        // input path. An empty list never opens a file and resolves with null.
        OutputStream out = null;
        String outPath = null;
        UUID u = UUID.randomUUID();
        for (int i = 0; i < files.size(); i++) {
            String file = files.getString(i);
            try {

                if (out == null) {
                    // For example, chunks "/d/part0" and "/d/part1" are written in list order into
                    // "/d/part0_combined", next to the first chunk.
                    outPath = file + "_combined";
                    out = new BufferedOutputStream(new FileOutputStream(outPath));
                }

                RandomAccessFile rFile = new RandomAccessFile(file, "r");
                // Each chunk is read whole into memory, and its length is cast to int, so one
                // chunk must fit in a single byte array.
                byte[] b = new byte[(int) rFile.length()];
                rFile.readFully(b);
                rFile.close();
                out.write(b);
                out.flush();


            } catch (Exception e) {
                Log.v("SHWAssetModule", "combineFiles err " + e.getMessage());
                promise.reject(e);
                e.printStackTrace();

            }

        }


        if (out != null) {
            try {
                // Closing flushes what is left in the buffer; a failure here is only printed, and
                // the path is still resolved.
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        Log.v("SHWAssetModule", "combineFiles ret: " + outPath);

        promise.resolve(outPath);
    }


    @ReactMethod
    public void splitFile(String path, String newPath, double startD, double endD, Promise promise) {
        String outPath = null;
        RandomAccessFile rFile = null;
        OutputStream out = null;
        WritableByteChannel writableByteChannel = null;

        // The end offset is exclusive: start 1000 and end 1500 give a 500-byte chunk covering
        // bytes 1000 through 1499.
        double chunkSize = endD - startD;


        try {
            // Both offsets are truncated to whole bytes, because JavaScript passes them as
            // doubles.
            long chunkSizeLong = Double.valueOf(chunkSize).longValue();
            long origPosition = Double.valueOf(startD).longValue();
            // A random UUID name inside the target directory keeps chunks cut from the same source
            // apart.
            outPath = newPath + "/" + UUID.randomUUID().toString();

            out = new BufferedOutputStream(new FileOutputStream(outPath));
            writableByteChannel = Channels.newChannel(out);

            rFile = new RandomAccessFile(path, "r");
            FileChannel inputChannel = rFile.getChannel();
            // transferTo may copy less than requested, so keep going until the chunk is complete or nothing moves
            long bytesCopied = -1;
            // Example: asking for 500 bytes from 1000, a first transfer of 300 moves the position
            // to 1300 and the next asks for 200. A range past end of file stops when a transfer
            // returns 0, leaving a shorter chunk.
            for (long totalCopied = 0; totalCopied < chunkSize && bytesCopied != 0; totalCopied += bytesCopied) {
                bytesCopied = inputChannel.transferTo(origPosition, chunkSizeLong - totalCopied, writableByteChannel);
                origPosition += bytesCopied;
            }


            out.flush();
            rFile.close();
            out.close();

            promise.resolve(outPath);
        } catch (Exception e) {
            Log.v("SHWAssetModule", "splitFile exception: " + e.getMessage());
            promise.reject(e);
        } finally {
            // Releases the handles on the error path too; an IOException while closing is ignored,
            // since the promise has already been settled.
            try {
                if (rFile != null) {
                    rFile.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }

        }


    }


    @ReactMethod
    public void splitFileOLD(String path, String outPath, double startD, double endD, Promise promise) {
        double chunkSize = endD - startD;

        RandomAccessFile rFile = null;
        OutputStream out = null;
        try {
            rFile = new RandomAccessFile(path, "r");
            // The whole chunk goes into one int-sized buffer, and a single read may fill less of
            // it, so the write uses only the count that read returned.
            int chunkSizeInt = Double.valueOf(chunkSize).intValue();
            byte[] b = new byte[chunkSizeInt];
            rFile.seek(Double.valueOf(startD).longValue());
            int length = rFile.read(b);
            String p = outPath + "/" + UUID.randomUUID().toString();
            out = new BufferedOutputStream(new FileOutputStream(p));
            // read returns -1 at end of file, so a start past the end writes an empty file instead
            // of throwing.
            out.write(b, 0, Math.max(length, 0));
            out.flush();
            out.close();

            File newFile = new File(p);
            boolean exists = newFile.exists();
            // Resolves only once the file is seen on disk; otherwise the thrown exception becomes
            // a rejection in the catch below.
            if(exists) {
                promise.resolve(p);
            } else {
                throw new Exception("Creating split file failed");
            }
        } catch (Exception e) {
            Log.v("SHWAssetModule", "splitFile exception: " + e.getMessage());
            promise.reject(e);
        } finally {
            try {
                if (rFile != null) {
                    rFile.close();
                }

                if (out != null) {
                    out.close();
                }

            } catch (IOException e) {

            }
        }
    }

}

/*
 * Copies every file in each AAR's nested classes.jar into args[1], reading the inner jar as a
 * stream straight out of the AAR. A later AAR overwrites an earlier one's file at the same path,
 * and an AAR without classes.jar is skipped.
 */
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: unzips the classes.jar of every AAR in args[0] into args[1], and makes the folders
 * that follow (aapt does not make its -J folder).
 */
public class AarClasses {
    public static void main(String[] args) throws Exception {
        for (int i = 1; i < args.length; i++) {
            Files.createDirectories(Path.of(args[i]));
        }
        // args[0] must be an existing folder: listFiles gives null otherwise and the loop throws.
        for (File aar : new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"))) {
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry classes = zip.getEntry("classes.jar");
                if (classes == null) {
                    continue;
                }
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(classes))) {
                    for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                        Path out = Path.of(args[1]).resolve(e.getName());
                        if (e.isDirectory()) {
                            continue;
                        }
                        // Parents are made per file because the jar need not list a directory
                        // entry before its files.
                        Files.createDirectories(out.getParent());
                        // ZipInputStream stops reading at the current entry's end, so each copy
                        // gets only that file's bytes.
                        Files.copy((InputStream) jar, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}

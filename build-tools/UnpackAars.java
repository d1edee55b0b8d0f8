/*
 * Unpacks each .aar archive found directly in the directories named on the command line into a
 * directory with the same base name, so libs/foo.aar goes into libs/foo/. After the last entry, an
 * empty .unpacked stamp file is written to mark the work as done. An archive is unpacked again
 * only when that stamp is missing or older than the archive. Directories that do not exist are
 * skipped. An entry whose path would leave the target directory stops the run with an IOException.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Maven/plexus-archiver has no unarchiver for "aar", so this unpacks them.
 * Usage: java UnpackAars.java DIR...  -- unpacks every DIR/NAME.aar into DIR/NAME/ (unless already done).
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        for (String arg : args) {
            unpackAll(Paths.get(arg));
        }
    }

    private static void unpackAll(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(dir, "*.aar")) {
            for (Path aar : aars) {
                // The $ anchor cuts only the trailing .aar, so a.aar.aar unpacks into a directory
                // named a.aar.
                Path dest = dir.resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
                Path stamp = dest.resolve(".unpacked");
                // A stamp with the same modification time as the archive counts as up to date.
                if (Files.exists(stamp)
                        && Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) >= 0) {
                    continue;
                }
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                        // Normalising folds away ../ segments, so an entry such as ../x resolves
                        // outside dest and is rejected. Path.startsWith compares whole name
                        // elements, not string prefixes.
                        Path out = dest.resolve(e.getName()).normalize();
                        if (!out.startsWith(dest)) throw new IOException("bad entry " + e.getName());
                        if (e.isDirectory()) { Files.createDirectories(out); continue; }
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
                // This also creates dest for an archive with no entries, so the stamp has a
                // directory to go in. The stamp comes last, so a run that fails part way leaves no
                // stamp and is retried.
                Files.createDirectories(dest);
                Files.write(stamp, new byte[0]);
            }
        }
    }
}

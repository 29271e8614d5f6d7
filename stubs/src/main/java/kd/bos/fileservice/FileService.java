// Stand-in for the platform's file service: files live under the system temp folder and a file's url is its path.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileService {

    public static String upload(String fileName, byte[] data) {
        try {
            Path dir = Files.createTempDirectory("epbs-files");
            return Files.write(dir.resolve(fileName), data).toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(Paths.get(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

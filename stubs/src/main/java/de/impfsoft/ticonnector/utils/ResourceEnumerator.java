/*
 * Stand-in for the TI connector client library's resource helper (not the real library): lists the
 * files under every classpath folder of a name, from a folder or from a jar. Close it to release
 * the jars it opened.
 */
package de.impfsoft.ticonnector.utils;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ResourceEnumerator implements Closeable {

    private final List<FileSystem> fileSystems = new ArrayList<>();
    private final List<Path> files = new ArrayList<>();

    public static ResourceEnumerator findResources(String path) throws IOException, URISyntaxException {
        final ResourceEnumerator enumerator = new ResourceEnumerator();
        final Enumeration<URL> urls = ResourceEnumerator.class.getClassLoader().getResources(path);
        while (urls.hasMoreElements()) {
            final URI uri = urls.nextElement().toURI();
            final Path folder;
            if ("jar".equals(uri.getScheme())) {
                final String[] parts = uri.toString().split("!", 2);
                final FileSystem fileSystem = FileSystems.newFileSystem(URI.create(parts[0]), Collections.emptyMap());
                enumerator.fileSystems.add(fileSystem);
                folder = fileSystem.getPath(parts[1]);
            } else {
                folder = Paths.get(uri);
            }
            try (Stream<Path> children = Files.list(folder)) {
                enumerator.files.addAll(children.sorted().collect(Collectors.toList()));
            }
        }
        return enumerator;
    }

    public List<Path> getFiles() {
        return files;
    }

    @Override
    public void close() throws IOException {
        for (FileSystem fileSystem : fileSystems) {
            fileSystem.close();
        }
    }
}

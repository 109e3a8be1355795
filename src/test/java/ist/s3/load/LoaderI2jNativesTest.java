/*
 * Tests the resource natives of LoaderI2jNatives against a jar and a directory that are written
 * fresh before each test, each holding a/r.txt with different text. As the expected values show, a
 * handle carries the loader id in its top byte and a running count below it, so loader 200's first
 * handle is (200 << 24) | 1. A second natives object for loader 3 checks that handles stay with
 * the loader that opened them. Open jars are found through /proc/self/fd, so those checks need
 * Linux.
 */
package ist.s3.load;

import static iceTea.lang.support.IceteaStringSupport.internString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoaderI2jNativesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File jarFile;
    private ClasspathEntry jar;
    private ClasspathEntry dir;
    // Loader 200 sets the handle's sign bit, so a signed shift would lose its ownership checks.
    private final LoaderI2jNatives natives = new LoaderI2jNatives(new Loader(200));
    private final LoaderI2jNatives other = new LoaderI2jNatives(new Loader(3));

    /**
     * Runs before every test, so each test starts from new files; interning the two paths gives
     * the entries their string references.
     */
    @Before
    public void writeEntries() throws Exception {
        jarFile = folder.newFile("r.jar");
        try(JarOutputStream out = new JarOutputStream(new FileOutputStream(jarFile))) {
            out.putNextEntry(new JarEntry("a/r.txt"));
            // The jar's copy holds "jar" and the directory's copy holds "dir", so the text read
            // back shows which entry a handle opened.
            out.write("jar".getBytes());
        }
        File dirFile = folder.newFolder("d");
        new File(dirFile, "a").mkdir();
        Files.write(new File(dirFile, "a/r.txt").toPath(), "dir".getBytes());
        jar = new ClasspathEntry(internString(jarFile.getPath()));
        dir = new ClasspathEntry(internString(dirFile.getPath()));
    }

    private int open(ClasspathEntry entry) {
        return natives.openResourceNative(entry, internString("a/r.txt"));
    }

    /**
     * Reads until readResource returns -1; casting each byte to char is enough because only ASCII
     * text is written here.
     */
    private String readAll(int handle) {
        StringBuilder text = new StringBuilder();
        for(int b = natives.readResource(handle); b != -1; b = natives.readResource(handle))
            text.append((char) b);
        return text.toString();
    }

    // Whether this process still holds the jar file open (Linux lists its open files in /proc).
    private boolean jarIsOpen() throws IOException {
        // The real path resolves any links in the temporary folder's path, so it can match the
        // resolved targets of the descriptor links.
        Path target = jarFile.toPath().toRealPath();
        try(Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(target);
                } catch(IOException e) {
                    // A descriptor that cannot be read as a link, for example one closed during
                    // the listing, counts as no match.
                    return false;
                }
            });
        }
    }

    @Test
    public void readsJarAndDirectoryResources() {
        int handle = open(jar);
        assertEquals((200 << 24) | 1, handle);
        assertEquals("jar", readAll(handle));
        handle = open(dir);
        // The directory's copy holds three bytes, so three are available before reading and none
        // after readAll.
        assertEquals(3, natives.availableResource(handle));
        assertEquals("dir", readAll(handle));
        assertEquals(0, natives.availableResource(handle));
    }

    @Test
    public void missingJarOrNameGivesZero() {
        assertEquals(0, natives.openResourceNative(new ClasspathEntry(internString(folder.getRoot() + "/none.jar")),
                internString("a/r.txt")));
        assertEquals(0, natives.openResourceNative(jar, internString("a/none.txt")));
        assertEquals(0, natives.openResourceNative(dir, internString("a/none.txt")));
        // 0 is the value for a resource that was not found, and reading or querying it gives -1.
        assertEquals(-1, natives.readResource(0));
        assertEquals(-1, natives.availableResource(0));
    }

    @Test
    public void handlesBelongToTheirLoaderOnly() {
        int handle = open(dir);
        assertTrue(natives.ownsResourceHandle(handle));
        assertFalse(other.ownsResourceHandle(handle));
        assertEquals(-1, other.readResource(handle));
        assertEquals(-1, other.availableResource(handle));
        // Closing through the wrong loader does nothing, so the owner still reads the first byte,
        // 'd'.
        other.closeResource(handle);
        assertEquals('d', natives.readResource(handle));
    }

    @Test
    public void closedHandleIsGone() throws IOException {
        natives.closeResource(open(jar));
        assertFalse(jarIsOpen());
        int handle = open(dir);
        natives.closeResource(handle);
        assertFalse(natives.ownsResourceHandle(handle));
        assertEquals(-1, natives.readResource(handle));
        assertEquals(-1, natives.availableResource(handle));
        // A closed handle's number is not given again until the numbering wraps.
        assertEquals(handle + 1, open(dir));
    }

    @Test
    public void disposeClosesAllAndRestartsNumbering() throws IOException {
        int first = open(jar);
        int second = open(dir);
        natives.disposeResources();
        assertFalse(jarIsOpen());
        assertEquals(-1, natives.readResource(first));
        assertFalse(natives.ownsResourceHandle(second));
        // Dispose restarts the count, so the next open gets the same number as the old first
        // handle but now reads the directory.
        assertEquals(first, open(dir));
        assertEquals("dir", readAll(first));
    }

}

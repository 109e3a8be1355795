package ist.s3.load;

import iceTea.lang.support.IceteaStringSupport;

import java.io.File;

/**
 * One entry of a loader's classpath: a jar file or a directory.
 */
public class ClasspathEntry {

    /**
     * A string reference to the entry's path.
     */
    final int path;

    /**
     * @param path a string reference to the path of a jar file or a directory.
     */
    public ClasspathEntry(int path) {
        this.path = path;
    }

    /**
     * @return {@code false} for a directory, {@code true} otherwise: a path that is no directory is
     *  opened as a jar, which fails for a missing one.
     */
    public boolean isJar() {
        return !new File(IceteaStringSupport.toStringFromBytes(path)).isDirectory();
    }

}

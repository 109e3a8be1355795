import iceTea.lang.support.IceteaStringSupport;

import ist.s3.load.ClasspathEntry;
import ist.s3.load.Loader;
import ist.s3.load.LoaderI2jNatives;

/**
 * Prints a resource of a classpath entry (a jar file or a directory) as a loader reads it.
 * Usage: ReadResource ENTRY_PATH RESOURCE_NAME
 */
public class ReadResource {

    public static void main(String[] args) {
        ClasspathEntry entry = new ClasspathEntry(IceteaStringSupport.internString(args[0]));
        LoaderI2jNatives natives = new LoaderI2jNatives(new Loader(1));
        int handle = natives.openResourceNative(entry, IceteaStringSupport.internString(args[1]));
        if(handle == 0) {
            System.err.println(args[1] + " not found in " + args[0]);
            System.exit(1);
        }
        for(int b = natives.readResource(handle); b != -1; b = natives.readResource(handle))
            System.out.write(b);
        System.out.flush();
        natives.closeResource(handle);
    }

}

package ist.s3.load;

import iceTea.lang.support.IceteaStringSupport;

import ist.s3.proc.NativeInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * This class implements several native methods relative to a specific loader instance.
 */
public class LoaderI2jNatives {

    /**
     * The monitor used to synchronize operations on resource readers.
     */
    private static final Object resourceMonitor = new Object();
    /**
     * The 24 less significant bits taken by resource handles: 24 bits of {@code 1} (0xFFFFFF).
     */
    private static final int resourceHandleMask = 0xFFFFFF;
    /**
     * Reference to the loader driver to which this natives' provider belongs.
     */
    private final Loader ref;
    /**
     * The identifier of the loader instance to which this class is attached.
     */
    private final int loaderId;
    /**
     * The last handle provided to expose an opened resource. Exposed resource handles
     * carry the loader instance id in their 8 most significant bits.
     */
    private int currentHandle;
    /**
     * Associates currently open resources to the handles they expose.
     */
    private final Map<Integer,InputStream> resourceStreams;

    /**
     * Attaches the provided loader driver reference to the created natives container.
     * @param ref a reference to the parent loader driver, must not be {@code null}.
     */
    public LoaderI2jNatives(Loader ref) {
        this.ref = ref;
        loaderId = ref.loaderId;
        resourceStreams = new HashMap<>();
        // Key 0 maps to null so handle 0 stays reserved: openResourceNative returns 0 on failure,
        // and reads on it yield -1.
        resourceStreams.put(0,null);
    }

    public int openResourceNative(ClasspathEntry entry, int resourceName) {
        String path = IceteaStringSupport.toStringFromBytes(entry.path);
        String name = IceteaStringSupport.toStringFromBytes(resourceName);
        //open a resource stream according to the entry type:
        InputStream is;
        if(entry.isJar()) {
            try {
                //Exceptions are thrown from JarFile constructor if it cannot open the file:
                JarFile jar = new JarFile(path);
                JarEntry jarEntry = jar.getJarEntry(name);
                // The jar is closed at once when the entry is missing. Otherwise it stays open behind
                // the returned stream, and closing that stream closes the jar too.
                if(jarEntry == null) {
                    jar.close();
                    return 0;
                }
                try {
                    is = new FilterInputStream(jar.getInputStream(jarEntry)) {
                        @Override
                        public void close() throws IOException {
                            try { super.close(); } finally { jar.close(); }
                        }
                    };
                } catch (IOException e) {
                    jar.close();
                    throw e;
                }
            } catch (IOException e) {
                return 0;
            }
        }
        else {
            // A directory entry joins its path and the resource name with the platform separator.
            String fullName = path+File.separator+name;
            try {
                is = new FileInputStream(fullName);
            } catch (FileNotFoundException e) {
                return 0;
            }
        }
        //associate the stream to a new resource handle for later retrieval:
        int handle;
        // The lock is static and shared by every loader instance. Picking a handle and storing it
        // under the same lock keeps two opens from getting the same handle.
        synchronized (resourceMonitor) {
            handle = getNewHandle();
            resourceStreams.put(handle, is);
        }
        // Example: loaderId 3 and handle 5 give 0x03000005. handle >>> 24 can only be 0..255, so
        // loader ids outside that range never pass the ownership checks.
        return (loaderId << 24) | handle;   //provides a new validated resource handle
                                            // (the loader identifier is put in the 8 most significant bits)
    }

    public int availableResource(int handle) {
        // Check for correct resource handle identifier:
        int handleLoaderId = handle >>> 24;
        if(handleLoaderId != loaderId)
            return -1;
        int loaderHandle = handle & resourceHandleMask;
        // Retrieve and check the resource opened on this handler:
        synchronized (resourceMonitor) {
            InputStream resourceStream = resourceStreams.get(loaderHandle);
            try {
                // Returns -1 for an unknown handle, handle 0 or an I/O error.
                return (resourceStream == null ? -1 : resourceStream.available());
            } catch (IOException e) {
                return -1;
            }
        }
    }

    public boolean ownsResourceHandle(int handle) {
        // Check for correct resource handle identifier:
        int handleLoaderId = handle >>> 24;
        if(handleLoaderId != loaderId)
            return false;
        int loaderHandle = handle & resourceHandleMask;
        // Check whether the handle exists:
        synchronized (resourceMonitor) {
            return resourceStreams.containsKey(loaderHandle);
        }
    }

    public int readResource(int handle) {
        // Check for correct resource handle identifier:
        int handleLoaderId = handle >>> 24;
        if(handleLoaderId != loaderId)
            return -1;
        int loaderHandle = handle & resourceHandleMask;
        // Retrieve and check the resource opened on this handler:
        synchronized (resourceMonitor) {
            InputStream resourceStream = resourceStreams.get(loaderHandle);
            try {
                // Returns one byte as 0..255, or -1 at end of stream, for an unknown handle or on
                // error.
                return (resourceStream == null ? -1 : resourceStream.read());
            } catch (IOException e) {
                return -1;
            }
        }
    }

    /**
     * Handles from another loader, or ones not open, are ignored.
     */
    public void closeResource(int handle) {
        // Check for correct resource handle identifier:
        int handleLoaderId = handle >>> 24;
        if(handleLoaderId != loaderId)
            return;
        int loaderHandle = handle & resourceHandleMask;
        // Retrieve and check the resource opened on this handler:
        synchronized (resourceMonitor) {
            InputStream resourceStream = resourceStreams.get(loaderHandle);
            if(resourceStream != null) {
                try {
                    resourceStream.close();
                } catch (IOException e) {
                    // ignore closing errors
                }
                // The entry is removed even if close threw, so the handle can be reused.
                resourceStreams.remove(loaderHandle);
            }
        }
    }

    public void disposeResources() {
        synchronized (resourceMonitor) {
            // Close all streams (handle 0 maps to null):
            for(InputStream is : resourceStreams.values())
                if(is != null)
                    try { is.close(); } catch (IOException e) { /* closing errors ignored */ }
            // Reset the handle lookup dictionary (declare handle 0 as null as initially):
            resourceStreams.clear();
            resourceStreams.put(0,null);
            // After a reset, numbering restarts at 1.
            currentHandle = 0;
        }
    }

    /**
     * Returns the next available resource handle identifier.
     * @return an open resource handle constructed by this loader instance (number masked over 24 bits only),
     *  or 0 after a fatal error when no handle is left.
     */
    private int getNewHandle() {
        int handle = currentHandle;
        // After the largest 24-bit value 0xFFFFFF, numbering wraps to 1, skipping the reserved 0.
        if(handle == resourceHandleMask)
            handle = 1;
        else
            handle++;
        // zero remains unused thanks to initial handle starting from 1,
        //  handles are never decremented; the search wraps like above and stops once it is back
        //  at the last handle given, which means every handle is taken
        while (resourceStreams.containsKey(handle) && handle != currentHandle)
            handle = (handle == resourceHandleMask ? 1 : handle + 1);
        // Test whether there was no handle left:
        if(handle == currentHandle) {
            NativeInterface.fatalError(IceteaStringSupport.internString("No more resource handle available."));
            return 0;
        }
        return (currentHandle = handle);
    }

}

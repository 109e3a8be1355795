package ist.s3.proc;

import iceTea.lang.support.IceteaStringSupport;

/**
 * Services that natives call back into the running process.
 */
public final class NativeInterface {

    /**
     * Reports a fatal error on the standard error stream, then returns so the caller can give up
     * its operation.
     * @param message a string reference to the error message.
     */
    public static void fatalError(int message) {
        System.err.println("Fatal error: " + IceteaStringSupport.toStringFromBytes(message));
    }

}

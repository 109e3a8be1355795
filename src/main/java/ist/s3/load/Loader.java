package ist.s3.load;

/**
 * The loader driver whose instance id the natives put in their resource handles.
 */
public class Loader {

    /**
     * The identifier of this loader instance; ids 0..255 give valid resource handles.
     */
    final int loaderId;

    /**
     * @param loaderId the identifier of this loader instance, set before any natives read it.
     */
    public Loader(int loaderId) {
        this.loaderId = loaderId;
    }

}

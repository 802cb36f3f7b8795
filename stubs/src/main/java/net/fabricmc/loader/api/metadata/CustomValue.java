/* Stand-in of Fabric Loader's CustomValue for Confee's build and tests: only the members Confee calls. */
package net.fabricmc.loader.api.metadata;

public interface CustomValue {

    CvType getType();

    CvObject getAsObject();

    enum CvType {
        OBJECT, ARRAY, STRING, NUMBER, BOOLEAN, NULL
    }

    interface CvObject extends CustomValue {
        boolean containsKey(String key);
    }
}

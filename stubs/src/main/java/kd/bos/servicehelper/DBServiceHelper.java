// Stand-in of the host platform: new ids, from the store's one counter.
package kd.bos.servicehelper;

import kd.bos.standin.Store;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return Store.newId();
    }
}

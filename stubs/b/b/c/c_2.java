package b.b.c;

import android.util.SparseArray;

/**
 * Stand-in for the encrypted SharedPreferences library's registry of opened stores, by id.
 */
public class c_2 {

    private static final c_2 INSTANCE = new c_2();
    private final SparseArray<a_2> stores = new SparseArray<>();

    public static c_2 b() {
        return INSTANCE;
    }

    public synchronized a_2 c(int id) {
        return stores.get(id);
    }

    public synchronized void a(int id, String name, String alias, a_2 prefs) {
        stores.put(id, prefs);
    }
}

package stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/** In-memory tables of JSONObject rows (each with an int "id") and the stored images. */
public final class Db {
    private static final Map<String, Map<Integer, JSONObject>> TABLES = new HashMap<>();
    private static final Map<String, Integer> NEXT_ID = new HashMap<>();
    private static final Map<String, byte[]> IMAGES = new LinkedHashMap<>();

    private Db() {}

    public static synchronized JSONObject insert(String table, JSONObject row) {
        int id = NEXT_ID.merge(table, 1, Integer::sum);
        try {
            row.put("id", id);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        TABLES.computeIfAbsent(table, t -> new LinkedHashMap<>()).put(id, row);
        return row;
    }

    public static synchronized JSONObject get(String table, int id) {
        return TABLES.getOrDefault(table, Map.of()).get(id);
    }

    public static synchronized List<JSONObject> all(String table) {
        return new ArrayList<>(TABLES.getOrDefault(table, Map.of()).values());
    }

    public static synchronized boolean delete(String table, int id) {
        Map<Integer, JSONObject> t = TABLES.get(table);
        return t != null && t.remove(id) != null;
    }

    public static synchronized String saveImage(String folder, byte[] data, String ext) {
        String path = "uploads/" + folder + "/" + (IMAGES.size() + 1) + "." + ext;
        IMAGES.put(path, data);
        return path;
    }

    static synchronized byte[] image(String requestPath) {
        for (Map.Entry<String, byte[]> e : IMAGES.entrySet()) {
            if (requestPath.endsWith(e.getKey())) return e.getValue();
        }
        return null;
    }
}

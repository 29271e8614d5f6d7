// Replacement of the multi-dimensional database server: in-memory cubes with dimension members and config items.
package kd.bos.olap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps cubes in a static map by number, where createCube reuses an existing cube and reset drops
 * all; each cube stores, under its lock, each dimension's members as child-to-parent links, extra
 * shared parents, and config items.
 */
public class OlapServer {
    private static final Map<String, Cube> CUBES = new ConcurrentHashMap<>();

    public static Cube createCube(String number) {
        return CUBES.computeIfAbsent(number, k -> new Cube());
    }

    public static Cube getCube(String number) {
        return CUBES.get(number);
    }

    public static void reset() {
        CUBES.clear();
    }

    public static class Cube {
        private final Map<String, Map<String, String>> members = new LinkedHashMap<>();
        private final Map<String, Object> configItems = new HashMap<>();
        private final Map<String, Map<String, List<String>>> shareParents = new LinkedHashMap<>();

        public synchronized void saveMember(String dimension, String member, String parent) {
            members.computeIfAbsent(dimension, k -> new LinkedHashMap<>()).put(member, parent);
        }

        public synchronized boolean hasMember(String dimension, String member) {
            return members.getOrDefault(dimension, new HashMap<>()).containsKey(member);
        }

        public synchronized List<String> getChildren(String dimension, String member) {
            List<String> children = new ArrayList<>();
            members.getOrDefault(dimension, new HashMap<>()).forEach((m, p) -> {
                if (member.equals(p)) {
                    children.add(m);
                }
            });
            return children;
        }

        /** A shared member: the member appears once more, under another parent. */
        public synchronized void saveShareMember(String dimension, String member, String parent) {
            shareParents.computeIfAbsent(dimension, k -> new LinkedHashMap<>()).computeIfAbsent(member, k -> new ArrayList<>()).add(parent);
        }

        public synchronized List<String> getShareParents(String dimension, String member) {
            return shareParents.getOrDefault(dimension, new HashMap<>()).getOrDefault(member, new ArrayList<>());
        }

        public synchronized void setConfigItem(String name, Object value) {
            configItems.put(name, value);
        }

        public synchronized Object getConfigItem(String name) {
            return configItems.get(name);
        }
    }
}

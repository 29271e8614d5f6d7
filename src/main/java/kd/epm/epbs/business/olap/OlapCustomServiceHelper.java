/*
 * Reads from OLAP cubes looked up by number, throwing a business exception when a cube is absent.
 * It can return one config item as a name/value JSON object, or expand given members of a
 * dimension down to their leaf descendants.
 */
package kd.epm.epbs.business.olap;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.OlapServer;

public class OlapCustomServiceHelper {

    public static JSONObject getConfigItemByName(long modelId, String cubeNumber, String name) {
        JSONObject item = new JSONObject();
        item.put("name", name);
        item.put("value", getCube(cubeNumber).getConfigItem(name));
        return item;
    }

    /**
     * Members the cube does not have are skipped without error. The LinkedHashSet drops leaves
     * reached twice, for example when both a member and one of its ancestors are passed, and keeps
     * them in first-found order.
     */
    public static Set<String> getLeafMembers(String cubeNumber, String dimension, Collection<String> members) {
        OlapServer.Cube cube = getCube(cubeNumber);
        Set<String> leaves = new LinkedHashSet<>();
        for (String member : members) {
            if (cube.hasMember(dimension, member)) {
                addLeaves(cube, dimension, member, leaves);
            }
        }
        return leaves;
    }

    /**
     * Depth first: a member with no children is its own leaf, so passing a leaf returns that
     * member itself.
     */
    private static void addLeaves(OlapServer.Cube cube, String dimension, String member, Set<String> leaves) {
        List<String> children = cube.getChildren(dimension, member);
        if (children.isEmpty()) {
            leaves.add(member);
        }
        children.forEach(child -> addLeaves(cube, dimension, child, leaves));
    }

    private static OlapServer.Cube getCube(String cubeNumber) {
        OlapServer.Cube cube = OlapServer.getCube(cubeNumber);
        if (cube == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("多维数据库中不存在立方体“%s”。",
                    "OlapCustomServiceHelper_0", "epm-epbs-business", new Object[0]), cubeNumber));
        }
        return cube;
    }
}

// Stand-in for the host platform's DTS helpers.
package kd.bos.dts;

public class DtsUtils {

    /**
     * The key of one entity's sync to one destination, e.g. bd_x#db#es_pg2#rule.
     */
    public static String getEntitySplitKey(String entityNumber, String destinationType, String region, String mappingRule) {
        return entityNumber + '#' + destinationType + '#' + region + '#' + mappingRule;
    }
}

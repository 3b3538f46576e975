// Stand-in for the host platform's multi-language enum text: gives the default description.
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {

    private final String description;

    public MultiLangEnumBridge(String description, String resourceId, String project) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}

// Stand-in for the host platform's sync configuration of one entity and destination.
package kd.bos.dts.syncconfig;

public class SyncConfigInfo {

    private String entitynumber;
    private String region;
    private String destinationtype;
    private String mappingrule;
    private String timingSequenceField;

    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    /**
     * The destination route.
     */
    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getDestinationtype() {
        return destinationtype;
    }

    public void setDestinationtype(String destinationtype) {
        this.destinationtype = destinationtype;
    }

    public String getMappingrule() {
        return mappingrule;
    }

    public void setMappingrule(String mappingrule) {
        this.mappingrule = mappingrule;
    }

    public String getTimingSequenceField() {
        return timingSequenceField;
    }

    public void setTimingSequenceField(String timingSequenceField) {
        this.timingSequenceField = timingSequenceField;
    }
}

/*
 * A plain holder for a unit's id, name, step count, sequence and progress.
 */
package auth.model;

public class UnitInfo {
    public int unitId;
     public int stepCount;
    public String unitName;
    public int sequence;
    public int progress;
}

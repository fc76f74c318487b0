/**
 * Plain data record; all fields are public and set by callers.
 */
public final class ScriptEvent {
    public byte type;
    public short sortKey;
    public String label;
    public boolean hidden;
    public boolean selected;
    public String[][] cells;
    public boolean dirty;
    public short[] offsets;
}

/**
 * Holds the fields of one script event as public data, with no behaviour.
 */
public final class ScriptEvent {
    public byte type;
    public short id;
    public String name;
    public boolean auto;
    public boolean loop;
    public String[][] script;
    public boolean enabled;
    public short[] area;
}

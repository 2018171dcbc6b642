package me.ralnonix.cosid.machine;

/**
 * The id of one service instance. A stable instance keeps its machine id when it releases the
 * lease, so it gets the same one back on its next start.
 */
public final class InstanceId {
    private final String instanceId;
    private final boolean stable;

    public InstanceId(String instanceId, boolean stable) {
        this.instanceId = instanceId;
        this.stable = stable;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public boolean isStable() {
        return stable;
    }
}

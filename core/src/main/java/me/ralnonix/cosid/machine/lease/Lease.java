package me.ralnonix.cosid.machine.lease;

import me.ralnonix.cosid.machine.InstanceId;

/**
 * A machine id held by one instance. The version is what the next renew or release of this lease
 * must find stored; the watermark is the time that ids made with this machine id must not go
 * below.
 */
public final class Lease {
    private final String namespace;
    private final InstanceId instanceId;
    private final int machineId;
    private final long watermark;
    private final long renewedAt;
    private final long version;

    public Lease(String namespace, InstanceId instanceId, int machineId, long watermark, long renewedAt, long version) {
        this.namespace = namespace;
        this.instanceId = instanceId;
        this.machineId = machineId;
        this.watermark = watermark;
        this.renewedAt = renewedAt;
        this.version = version;
    }

    public String getNamespace() {
        return namespace;
    }

    public InstanceId getInstanceId() {
        return instanceId;
    }

    public int getMachineId() {
        return machineId;
    }

    public long getWatermark() {
        return watermark;
    }

    public long getRenewedAt() {
        return renewedAt;
    }

    public long getVersion() {
        return version;
    }

    public boolean isStable() {
        return instanceId.isStable();
    }
}

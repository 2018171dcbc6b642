package me.ralnonix.cosid.machine.lease;

import java.util.Optional;

import me.ralnonix.cosid.machine.InstanceId;

/**
 * Where machine id leases are kept. Times are epoch milliseconds; every claim, renew and release
 * is conditioned on the stored lease, so a writer that lost a race gets empty or false.
 */
public interface MachineLeaseStore {

    /**
     * Takes back a machine id that the instance already holds.
     */
    Optional<Lease> claimSelf(String namespace, InstanceId instanceId, long now);

    /**
     * Takes the lowest released machine id up to maxMachineId.
     */
    Optional<Lease> claimReleased(String namespace, InstanceId instanceId, int maxMachineId, long now);

    /**
     * Takes the lowest non-stable machine id up to maxMachineId whose lease was last written at or
     * before expiredBefore.
     */
    Optional<Lease> claimExpired(String namespace, InstanceId instanceId, int maxMachineId, long expiredBefore, long now);

    /**
     * Takes the machine id after the namespace's highest (0 in an empty namespace), none past
     * maxMachineId.
     */
    Optional<Lease> claimNew(String namespace, InstanceId instanceId, int maxMachineId, long now);

    /**
     * Empty when the lease was taken by another writer since.
     */
    Optional<Lease> renew(Lease lease, long now);

    /**
     * Frees the machine id unless the lease is stable, raising its watermark to at least the one
     * given; false when the lease was taken by another writer since.
     */
    boolean release(Lease lease, long watermark);

    /**
     * The store's clock in epoch milliseconds.
     */
    long serverTime();
}

package me.ralnonix.cosid.machine;

/**
 * Distribution of machine ids; here only the key that names one machine id of a namespace.
 */
public final class MachineIdDistributor {

    private MachineIdDistributor() {
    }

    /**
     * The {@code name} key of a machine id: {@code {namespace}.{machine_id}}, e.g. "orders.3".
     */
    public static String namespacedMachineId(String namespace, int machineId) {
        return namespace + "." + machineId;
    }
}

-- One lease operation of SpringRedisMachineLeaseStore, the Redis twin of JdbcMachineLeaseStore.
-- KEYS[1] is the namespace's hash tag, and every key starts with it, so all share one slot:
--   <tag>:next  the next new machine id, which is the count of machine ids in the namespace;
--   <tag>:<id>  a hash per machine id: instance ('' once released), stable ('1' or '0'),
--               watermark, renewedAt and version, times in epoch milliseconds.
-- ARGV: operation, instance id, stable, then per operation: claimSelf now; claimReleased and
-- claimNew now, maxMachineId; claimExpired now, maxMachineId, expiredBefore; renew now, machineId,
-- version; release watermark, machineId, version.
-- A claimed, renewed or released lease answers {machineId, watermark, renewedAt, version}; nil
-- declines.
local tag, operation, instance, stable = KEYS[1], ARGV[1], ARGV[2], ARGV[3]
local nextKey = tag .. ':next'

local function read(machineId)
    local values = redis.call('HMGET', tag .. ':' .. machineId, 'instance', 'stable', 'watermark', 'renewedAt', 'version')
    if not values[1] then
        return nil
    end
    return {instance = values[1], stable = values[2], watermark = tonumber(values[3]),
            renewedAt = tonumber(values[4]), version = tonumber(values[5])}
end

-- Times are written with %.0f: Redis would write a Lua number with 14 significant digits only.
local function write(machineId, lease)
    redis.call('HSET', tag .. ':' .. machineId, 'instance', lease.instance, 'stable', lease.stable,
            'watermark', string.format('%.0f', lease.watermark), 'renewedAt', string.format('%.0f', lease.renewedAt),
            'version', string.format('%.0f', lease.version))
    return {machineId, lease.watermark, lease.renewedAt, lease.version}
end

-- Takes the lowest machine id up to lastId that matches, as the JDBC store's ordered selects do.
local function takeFirst(lastId, now, matches)
    for machineId = 0, lastId do
        local stored = read(machineId)
        if stored and matches(stored) then
            local watermark = math.max(stored.watermark, stored.renewedAt, stored.version, now)
            return write(machineId, {instance = instance, stable = stable, watermark = watermark, renewedAt = now,
                                     version = math.max(stored.version + 1, watermark)})
        end
    end
    return nil
end

-- Renew and release need the lease as it was handed out: the same instance and version.
local function held(machineId, version)
    local stored = read(machineId)
    if stored and stored.instance == instance and stored.version == version then
        return stored
    end
    return nil
end

local lastId = tonumber(redis.call('GET', nextKey) or '0') - 1
if operation == 'claimSelf' then
    return takeFirst(lastId, tonumber(ARGV[4]), function(stored)
        return stored.instance == instance
    end)
elseif operation == 'claimReleased' then
    return takeFirst(math.min(lastId, tonumber(ARGV[5])), tonumber(ARGV[4]), function(stored)
        return stored.instance == ''
    end)
elseif operation == 'claimExpired' then
    local expiredBefore = tonumber(ARGV[6])
    return takeFirst(math.min(lastId, tonumber(ARGV[5])), tonumber(ARGV[4]), function(stored)
        return stored.instance ~= '' and stored.stable == '0' and stored.version <= expiredBefore
    end)
elseif operation == 'claimNew' then
    local now, machineId = tonumber(ARGV[4]), lastId + 1
    if machineId > tonumber(ARGV[5]) then
        return nil
    end
    redis.call('SET', nextKey, machineId + 1)
    return write(machineId, {instance = instance, stable = stable, watermark = now, renewedAt = now, version = now})
elseif operation == 'renew' then
    local now, machineId = tonumber(ARGV[4]), tonumber(ARGV[5])
    local stored = held(machineId, tonumber(ARGV[6]))
    if not stored then
        return nil
    end
    return write(machineId, {instance = instance, stable = stable, watermark = stored.watermark, renewedAt = now,
                             version = math.max(stored.version + 1, now, stored.watermark)})
elseif operation == 'release' then
    local machineId = tonumber(ARGV[5])
    local stored = held(machineId, tonumber(ARGV[6]))
    if not stored then
        return nil
    end
    local watermark = math.max(stored.watermark, tonumber(ARGV[4]))
    return write(machineId, {instance = stable == '1' and instance or '', stable = stable, watermark = watermark,
                             renewedAt = stored.renewedAt,
                             version = math.max(stored.version + 1, stored.renewedAt, watermark)})
end

/*
 * Builds 64-bit snowflake ids. The milliseconds since twepoch go in the top bits, followed by the
 * data-center id, the worker id and a per-millisecond sequence. nextId is synchronized and keeps
 * lastTimestamp and sequence as shared state, so ids from one instance stay unique only while the
 * clock does not go back. Node ids come either from the caller or from hashing the first network
 * address and the host name, each reduced modulo 32. generateId uses one shared instance held in a
 * static field declared after the bit constants. Static fields initialize in text order, and the
 * constructor's range checks read maxWorkerId and maxDataCenterId, so that field must stay below
 * them.
 */
package com.github.melrevia.common.id.snowflake;

import com.github.melrevia.common.util.NetworkUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p> 简单的雪花id生成器 </p>
 * <ul>
 * <li><b>结构说明: </b>
 * <br> 1bit      ---- 符号位, 保持为0, 使生成的id为正数
 * <br> 41bits    ---- 存放时间戳(ms)与起始点的差值
 * <br> 5bits     ---- 存放 dataCenterId (0~31)
 * <br> 5bits     ---- 存放 workerId (0~31)
 * <br> 12bits    ---- 存放 sequence, 用于区分同一毫秒内生成的id
 * </li>
 * </ul>
 * <ul>
 * <li><b>掩码说明: </b>
 * <br> -1L ^ (-1L << n) 的结果为最低n个bit为1, 即n个bit所能表示的最大值
 * </li>
 * </ul>
 */
public class UidGenerator {
    private static final Logger logger = LoggerFactory.getLogger(UidGenerator.class);


    /**
     * 单台机器 id
     */
    private long workerId;
    /**
     * 机房 id
     */
    private long dataCenterId;

    /**
     * 同一毫秒内的序列号
     */
    private long sequence = 0L;

    /**
     * 上次生成id的时间戳
     */
    private long lastTimestamp = -1L;


    /**
     * 时间起始点 2021.07.01
     */
    private static long twepoch = 1625113292000L;

    /**
     * workerId占用的位数5bit
     */
    private static long workerIdBits = 5L;

    /**
     * datacenterId占用的位数5bit
     */
    private static long dataCenterIdBits = 5L;

    /**
     * workerId所能支持的最大值(0~31)
     */
    private static long maxWorkerId = -1L ^ (-1L << workerIdBits);

    /**
     * dataCenterId所能支持的最大值(0~31)
     */
    private static long maxDataCenterId = -1L ^ (-1L << dataCenterIdBits);

    /**
     * 序列号占用的位数12bit(0~4095)
     */
    private static long sequenceBits = 12L;

    /**
     * 机器节点左移12bit
     */
    private static long workerIdShift = sequenceBits;

    /**
     * 数据中心节点左移17bit
     */
    private static long dataCenterIdShift = sequenceBits + workerIdBits;

    /**
     * 时间戳左移22bit
     */
    private long timestampLeftShift = sequenceBits + workerIdBits + dataCenterIdBits;

    /**
     * 序列号的掩码（2^12-1=4095）
     */
    private static long sequenceMask = -1L ^ (-1L << sequenceBits);


    /** ====================   构造函数   ==================== **/

    public static UidGenerator newInstance(long port) {
        // The worker id comes from the local network address, and the port becomes the data-center
        // id as port % 32; for example, port 8080 gives 16. A negative port gives a negative
        // remainder, which the constructor rejects.
        return new UidGenerator(getWorkerId(), toNodeId(port));
    }

    public static UidGenerator newInstance(long workerId, long dataCenterId) {
        // The ids are taken as given, so two instances built with the same pair can issue equal
        // ids in the same millisecond.
        return new UidGenerator(workerId, dataCenterId);
    }

    public static Long generateId() {
        // Delegates to the shared static instance, so every caller of this method draws from one
        // sequence.
        return uidGenerator.nextId();
    }

    /**
     * Both ids must lie in 0..31, the range of their 5-bit fields; a larger value would spill into
     * the neighbouring field of the id.
     */
    private UidGenerator(long workerId, long dataCenterId) {
        if (workerId > maxWorkerId || workerId < 0) {
            throw new IllegalArgumentException(String.format("参数 'workerId' 不能大于 '%d' 或小于0", maxWorkerId));
        }
        if (dataCenterId > maxDataCenterId || dataCenterId < 0) {
            throw new IllegalArgumentException(String.format("参数 'dataCenterId' 不能大于 '%d' 或小于0", maxDataCenterId));
        }

        this.workerId = workerId;
        this.dataCenterId = dataCenterId;
    }


    /**
     * 获取下一个 id 核心方法, 用synchronized保证每次只能获取一个id, 不允许两次id相同
     */
    public synchronized long nextId() {
        // Worked example of the final composition: 1000 ms after twepoch, with dataCenterId 16,
        // workerId 21 and sequence 3, gives (1000 << 22) | (16 << 17) | (21 << 12) | 3 =
        // 4196487171.
        long timestamp = getTimeMillis();

        // 如果当前时间戳 < 上次生成id时的时间戳，说明系统时钟回退过，此时应当抛出异常
        if (timestamp < lastTimestamp) {
            // The number in the message is how many milliseconds the clock is behind.
            // lastTimestamp and sequence are left unchanged, so a later call succeeds once the
            // clock catches up to lastTimestamp.
            throw new IllegalArgumentException(String.format("当前时间戳落后，不能生成时间毫秒为 '%d' 的id", lastTimestamp - timestamp));
        }

        // Example: a call in the same millisecond after sequence 4095 computes (4095 + 1) & 4095 =
        // 0, so it spins to the next millisecond and issues sequence 0 there.
        if (lastTimestamp == timestamp) {
            // 若仍然位于同一个毫秒周期内, sequence在0~4095之间自增
            // sequence溢出回到0时, 说明同一毫秒内的序列号已用尽
            sequence = (sequence + 1) & sequenceMask;
            if (sequence == 0) {
                // 需要重新获取timestamp直到大于lastTimestamp时才继续生成id
                timestamp = tilNextTimeMillis(lastTimestamp);
            }
        } else {
            // 若到了新的毫秒周期, sequence清零
            sequence = 0;
        }

        // 更新上次生成id的时间戳
        lastTimestamp = timestamp;

        // 组合 序列号、机器id、数据中心id、时间戳 形成64bit的全局唯一id
        return ((timestamp - twepoch) << timestampLeftShift) | (dataCenterId << dataCenterIdShift) | (workerId << workerIdShift) | sequence;
    }

    /**
     * 等待下一个时间戳, 在sequence用尽时使用, 需要等待下一毫秒
     *
     * @param lastTimestamp 上次记录时间戳
     * @return long 下一毫秒
     */
    protected long tilNextTimeMillis(long lastTimestamp) {
        // Busy-waits by reading the clock in a loop without sleeping until it passes
        // lastTimestamp; when called from nextId the lock is held meanwhile, so other callers wait
        // too.
        long timestamp = getTimeMillis();

        while (timestamp <= lastTimestamp) {
            timestamp = getTimeMillis();
        }

        return timestamp;
    }

    /**
     * 获取当前时间戳
     *
     * @return long 当前时间戳(ms)
     */
    protected long getTimeMillis() {
        // Protected so a subclass can supply another clock; nextId and tilNextTimeMillis read time
        // only through this method.
        return System.currentTimeMillis();
    }


    /** ====================   Nodes   ==================== **/

    /**
     * 根据字符串各码点之和计算节点id(0~31)
     *
     * @param value 计算节点的字符
     */
    private static long toNodeId(String value) {
        int[] codePoints = StringUtils.toCodePoints(value);
        int sum = 0;
        for (int codePoint : codePoints) {
            sum += codePoint;
        }

        return toNodeId(sum);
    }

    private static long toNodeId(long value) {
        // Java's % keeps the sign of the dividend, so only non-negative inputs give 0..31.
        return value % 32;
    }

    /**
     * 获取 workerId(取本机第一个网卡地址计算)
     * 如果获取失败，取随机值
     *
     * @return workerId
     */
    private static long getWorkerId() {
        try {
            // An empty set makes orElseThrow raise NoSuchElementException, the only exception
            // caught here, which leads to the random fallback.
            Set<InetAddress> set = NetworkUtils.getInetAddress();
            String hostAddress = set.stream()
                    .findFirst()
                    .map(InetAddress::getHostAddress)
                    .orElseThrow(NoSuchElementException::new);

            return toNodeId(hostAddress);
        } catch (NoSuchElementException e) {
            logger.warn("Get 'workerId' failed through network address, change to use random id", e);
        }

        // 如果获取网卡地址失败，使用随机值
        return RandomUtils.nextLong(0, maxWorkerId);
    }

    /**
     * 获取 dataCenterId(取本机hostname计算)
     * 如果获取失败，取随机值
     *
     * @return dataCenterId
     */
    private static long getDataCenterId() {
        try {
            // The InetAddress lookup runs only when SystemUtils returns no name.
            String hostName = SystemUtils.getHostName();
            hostName = Objects.nonNull(hostName) ? hostName : InetAddress.getLocalHost().getHostName();

            // The host name is reduced the same way as the network address; getLocalHost can throw
            // UnknownHostException, which leads to the random fallback.
            return toNodeId(hostName);
        } catch (UnknownHostException e) {
            logger.warn("Get 'dataCenterId' failed through HostName, change to use random id", e);
        }

        // 如果获取失败，使用随机值
        return RandomUtils.nextLong(0, maxDataCenterId);
    }


    /** ====================   UidGenerator Holder   ==================== **/

    private static final UidGenerator uidGenerator = newInstance(getWorkerId(), getDataCenterId());

}

/*
 * Measures this process's share of CPU time. Each sample() call reads the first line of /proc/stat
 * and of /proc/<pid>/stat, sums the time counters and stores the two totals in an eight-slot ring
 * buffer. The constructor opens both files once. After each read, sample() rewinds the files and
 * clears the line buffers so the next call starts from the top. getUsagePercentages turns pairs of
 * stored samples into percentages.
 */
package com.soltefen.mobile.util.cpu;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Samples the CPU usage of a process by reading the system counters from /proc/stat
 * and the process counters from /proc/&lt;pid&gt;/stat.
 */
public class ProcCpuSampler implements CpuSampler {

    public static final Logger log = LoggerFactory.getLogger(ProcCpuSampler.class);

    public static class SampleBuffer implements Iterable<Integer> {

        public class SampleIterator implements Iterator {

            public int idx;
            public int count;

            public int position = 0;

            public SampleIterator() {
                // count and index of the next sample to be read
                count = SAMPLE_SIZE;
                // Starts at head, which holds the oldest sample, and walks forward
                // around the ring.
                idx = head;
                if (idx >= count)
                    idx = 0;
            }

            @Override
            public boolean hasNext() {
                return position < count;
            }

            /**
             * Each call uses two adjacent slots, so eight slots give four values from the pairs
             * (head, head+1), (head+2, head+3) and so on. Example: totals 1000 then 1200 and
             * process times 100 then 150 give 50/200*100 = 25. The result is truncated and clamped
             * to 0..100, and a zero system delta gives 0.
             */
            @Override
            public Integer next() {
                long spTotal = 0L;
                long spProcess = 0L;
                float usage;
                int value;

                spTotal = totalTimes.get(idx);
                spProcess = processTimes.get(idx);
                ++idx;
                if (idx >= count)
                    idx = 0;

                spTotal = totalTimes.get(idx) - spTotal;
                spProcess = processTimes.get(idx) - spProcess;

                usage = (spTotal == 0L ? 0.0f : ((float) spProcess / (float) spTotal)) * 100.0f;
                value = (int) usage;

                ++idx;
                if (idx >= count)
                    idx = 0;

                position += 2;

                return (value < 0) ? 0 : ((value > 100) ? 100 : value);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("remove");
            }
        }

        /**
         * Eight slots, which the iterator reads back as four pairs.
         */
        private static final int SAMPLE_SIZE = 8;

        public AtomicLongArray totalTimes;     // CPU time used by entire system
        public AtomicLongArray processTimes;   // CPU time used by the process
        public int head;

        public SampleBuffer(int numSamples) {
            this.totalTimes = new AtomicLongArray(SAMPLE_SIZE);
            this.processTimes = new AtomicLongArray(SAMPLE_SIZE);
            head = 0;
        }

        @Override
        public Iterator<Integer> iterator() {
            return new SampleIterator();
        }
    }

    private static final int CPU_LINE_BUFFER_SIZE = 80;
    /**
     * The highest index read is 14, on the process line.
     */
    private static final int CPU_COUNTER_COUNT = 18;

    public SampleBuffer samples;
    public RandomAccessFile systemStatFile;
    public RandomAccessFile processStatFile;
    public StringBuilder systemStatLine;    // line containing the system counters
    public StringBuilder processStatLine;   // line containing the process counters
    public long[] systemCounters;           // system counters
    public long[] processCounters;          // process counters
    public boolean enabled;

    /**
     * Reads the system and process counters and stores their totals as the next sample.
     */
    @Override
    public void sample() {

        try {
            final boolean hasSystem = readStatLine(systemStatFile, systemStatLine);
            long total = -1;
            if (hasSystem) {
                parseCounters(systemStatLine, systemCounters);
                // parseCounters stores a value at every space. The two spaces after the "cpu"
                // label fill indices 0 and 1 with zero, and indices 2 to 8 hold the first seven
                // time fields (user, nice, system, idle, iowait, irq, softirq), all of which are
                // summed here.
                total = systemCounters[2] + systemCounters[3] + systemCounters[4] + systemCounters[6] + systemCounters[7] + systemCounters[8] + (systemCounters[5] == 0 ? 0 : systemCounters[5]);
            }
            final boolean hasProcess = readStatLine(processStatFile, processStatLine);
            long process = -1;
            if (hasProcess) {
                parseCounters(processStatLine, processCounters);
                // Indices 13 and 14 are the 14th and 15th space-separated fields of the process
                // stat line, utime and stime, the process's user and kernel time.
                process = processCounters[13] + processCounters[14];
            }

            // A line that could not be read is stored as -1, and slots never written still hold
            // the AtomicLongArray's initial 0. The iterator's clamp keeps every resulting
            // percentage within 0..100.
            samples.totalTimes.set(samples.head, total);
            samples.processTimes.set(samples.head, process);

            // update the head of the buffer
            ++samples.head;
            if (samples.head >= SampleBuffer.SAMPLE_SIZE) {
                samples.head = 0; // wrap to the begin
            }
        } catch (Throwable th) {
            log.logThrowable('e', th.getMessage(), th);
        } finally {
            // Rewinding and clearing also run after a failure, so each call reads each file from
            // offset zero into empty builders.
            try {
                systemStatFile.seek(0);
                processStatFile.seek(0);
                systemStatLine.setLength(0);
                processStatLine.setLength(0);
            } catch (IOException ex) {
                log.logThrowable('e', ex.getMessage(), ex);
            }
        }
    }

    @Override
    public List<Integer> getUsagePercentages() {
        // Null when either stat file could not be opened.
        if (!enabled) {
            return null;
        }
        List<Integer> result = new ArrayList<>();
        for (Integer value : samples) {
            result.add(value);
        }

        return result;
    }

    public ProcCpuSampler(String pid) {
        samples = new SampleBuffer(SampleBuffer.SAMPLE_SIZE);
        systemStatLine = new StringBuilder(CPU_LINE_BUFFER_SIZE);
        processStatLine = new StringBuilder(CPU_LINE_BUFFER_SIZE);
        systemCounters = new long[CPU_COUNTER_COUNT];
        processCounters = new long[CPU_COUNTER_COUNT];
        try {
            systemStatFile = new RandomAccessFile("/proc/stat", "r");
            processStatFile = new RandomAccessFile("/proc/" + pid + "/stat", "r");
            enabled = true;
        } catch (FileNotFoundException ex) {
            log.logThrowable('e', ex.getMessage(), ex);
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Only a space ends a value. Digits anywhere add to the current value and all other characters
     * are skipped, so "cpu  10 2 " yields 0, 0, 10, 2. A final value with no space after it is not
     * stored, and at most 18 values are written.
     */
    public final void parseCounters(StringBuilder line, long[] counters) {
        int stringIndex = 0;
        int tokenIndex = 0;
        long value = 0L;
        char token;

        // digits accumulate into the current value, every space stores it as the next counter;
        // other characters are ignored
        for (stringIndex = 0; stringIndex < line.length(); ++stringIndex) {
            token = line.charAt(stringIndex);
            if (Character.isDigit(token)) {
                value *= 10L;
                value += (long) Character.getNumericValue(token);
            } else if (token == ' ') {
                counters[tokenIndex] = value;
                ++tokenIndex;
                value = 0L;
                if (tokenIndex >= CPU_COUNTER_COUNT) {
                    break;
                }
            }
        }
    }

    /**
     * Appends one line's bytes to statLine and returns true; at end of file it returns whether
     * anything was read. LF ends the line. A CR is noted together with the offset just after it.
     * If the next byte is another CR or an ordinary character, the file moves back to that offset
     * so the byte is read on the next call.
     */
    public final boolean readStatLine(RandomAccessFile dataFile, StringBuilder statLine) throws IOException {
        int b;
        long offset = 0;
        boolean atEol = false;

        for (; ; ) {
            b = dataFile.read();
            if (b == -1) {    // EOF
                return (statLine.length() != 0);
            } else if (b == 0x0A) {  // LF
                atEol = true;
                break;
            } else if (b == 0x0D) { // CR
                if (atEol) {
                    // saw another CR, stop
                    dataFile.seek(offset);
                    break;
                }
                offset = dataFile.getFilePointer();
                atEol = true;
            } else {
                if (atEol) {
                    // a character after the '\r', move back so it is read next time
                    dataFile.seek(offset);
                    break;
                }
                statLine.append((char) b);
            }
        }

        return true; // got a stats line (hopefully full)
    }

}

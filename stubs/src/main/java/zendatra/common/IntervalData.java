/* Stand-in for the host's zendatra.common.IntervalData: written from the project's calls (the host itself can't be had). */
package zendatra.common;

/** A named stopwatch that adds up its start/stop intervals. */
public class IntervalData {
	private final String m_name;
	private long m_startNanos = -1;
	private long m_totalNanos;
	private int m_count;

	public IntervalData(String name) {
		m_name = name;
	}
	public synchronized void start() {
		m_startNanos = System.nanoTime();
	}
	/** Ends the running interval (if any) and adds it to the total. */
	public synchronized void stop() {
		if (m_startNanos >= 0) {
			m_totalNanos += System.nanoTime() - m_startNanos;
			m_count++;
			m_startNanos = -1;
		}
	}
	public synchronized String toString() {
		return m_name + ": " + (m_totalNanos / 1000000.0) + " ms in " + m_count + " interval(s)";
	}
}

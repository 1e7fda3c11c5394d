/*
 * Holds a text summary and the total, sent, received and lost traffic counters.
 */
package quarivia;

public class TrafficStats {
	public String text = "";
	public long total = 0;
	public long sent = 0;
	public long received = 0;
	public long lost = 0;
}

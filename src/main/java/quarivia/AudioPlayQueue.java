/*
 * Runs a worker thread that takes audio frames from a synchronized FIFO list and writes each one
 * to the session, so callers of enqueue never wait on the write. enqueue appends a frame and
 * notifies. run initialises the audio device and then loops on dequeue, which waits on the list's
 * monitor until a frame arrives or a stop is requested. requestStop and requestFlush set flags and
 * wake that wait. The loop clears the list when it sees the flush flag at the top of a pass.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AudioPlayQueue extends Thread {
	public List queue = null;
	boolean stopRequested = false;
	PhoneCore common = null;
	boolean running = false;
	AudioContext session = null;
	static int queueCount = 0;
	/**
	 * Set by requestFlush; run clears the list and resets this flag at the top of its next pass.
	 */
	boolean flushRequested = false;
	/**
	 * When set, run drops the next frame it dequeues instead of sending it, then clears the flag.
	 */
	boolean skipNext = false;


	public AudioPlayQueue(AudioContext session) {
		this.session = session;
		common = this.session.core;
		// Blocks that wait, notify or clear lock the wrapper itself, which is the same monitor its
		// single calls use, so they cannot interleave with add or remove.
		queue = Collections.synchronizedList(new LinkedList());
		queueCount++;
		common.log(5, "EVENT, create new audio queue " + PhoneCore.intToStr(queueCount));
	}


	public void requestStop() {
		try {
			stopRequested = true;
			// Wakes a thread blocked in dequeue so it sees the flag and returns instead of waiting
			// for another frame.
			wakeWaiters();
		} catch (Throwable t) {
		}
	}
	public void requestFlush() {
		try {
			flushRequested = true;
			wakeWaiters();
		} catch (Throwable t) {
		}
	}

	public void skipNextFrame() {
		skipNext = true;
	}

	public int size() {
		try {
			return queue.size();
		} catch (Throwable t) {
			return 1;
		}
	}


	public void wakeWaiters() {
		try {
			if (queue != null) {
				synchronized (queue) {
					queue.notifyAll();
				}
			}
		} catch (Throwable t) {
		}
	}


	/**
	 * Returns the session's write result, or false without writing once stopped or with no
	 * session; above log level 3 a write slower than 800 ms is logged.
	 */
	boolean sendFrame(AudioFrame f) {
		try {
			if (session == null || stopRequested) return false;
			long ms0 = PhoneCore.now();
			boolean ok = session.writeFrame(f.data, f.length, f.offset, f.channels, f.sampleRate, f.flags, f.timestamp);

			if (common.logLevel > 3 && PhoneCore.now() - ms0 > 800) {
				common.log(4, "WARNING, AudioPlayQueue send took " + PhoneCore.intToStr(PhoneCore.now() - ms0) + " msec for " + PhoneCore.intToStr(f.length) + " bytes");
			}
			return ok;
		} catch (Throwable t) {
			common.logError(3, "AudioPlayQueuePlay", t);
			return false;
		}
	}

	public boolean enqueue(AudioFrame f) {
		if (queue == null) {
			return false;
		}
		synchronized (queue) {
			queue.add(f);
			queue.notifyAll();
		}
		return true;
	}

	public AudioFrame dequeue() {
		try {
			if (queue == null) {
				return null;
			}
			AudioFrame f = null;
			synchronized (queue) {
				if (queue!=null) {
					// Re-checked after every wake, since notifyAll also fires for flush requests;
					// a flush with an empty list does not end the wait.
					while (queue != null && queue.isEmpty() && !stopRequested) {
						queue.wait(); //will break out here when queue updated with notify()
					}
					if (queue!=null) {
						if (!queue.isEmpty()) {
							f = (AudioFrame) queue.remove(0);
						}
					}
				}
			}
			return f;
		} catch (Throwable t) {
			if (!common.shuttingDown)
				common.logError(3, "AudioPlayQueueGetData", t);
			return null;
		}

	}

	@Override
	public void run() {
		int step = 0;
		try {
			common.setStage("AudioPlayQueue");
			common.log(5, "EVENT, start audio playback queue");
			AudioFrame f = null;

			//init audio device before the loop issues sends
			AudioDevice.initDevice();
			int phase = 0;
			common.setStage("playerqueue1");
			running = true;
			while (!stopRequested) {
				try {
					step = 17;
					if (flushRequested) {
						flushRequested = false;
						step = 101;
						// Frames enqueued after the clear are kept and played.
						if (!queue.isEmpty()) {
							step = 102;
							synchronized (queue) {
								queue.clear();
							}
						}
						if (stopRequested)
							break;
					}


					f = dequeue();
					step = 18;
					// A frame taken while a skip or a flush is pending is discarded, and skipNext
					// is cleared in both cases.
					if (!skipNext && !flushRequested) {
						if (f!=null) {
							if (stopRequested)
								break;
							// Switches to phase 3 once, on the first frame seen while the stream
							// state is at least SPEAKING and below FINISHED; this only changes the
							// stage marker.
							if (phase != 3 && session != null && session.stream != null && session.stream.state >= Endpoint.SPEAKING && session.stream.state < Endpoint.FINISHED) {
								phase = 3;
								step = 104;
								common.setStage("playerqueue2");
							}
							step = 19;
							sendFrame(f);
						}
					} else {
						skipNext = false;
					}
					step = 20;
				} catch (Throwable t) {
					common.logError(3, "AudioPlayQueuethread " + PhoneCore.intToStr(step), t);
					if (!stopRequested)
						PhoneCore.sleepMillis(20);
				}
			}
			if (!common.shuttingDown) common.log(5, "EVENT, stop audio playback queue " + PhoneCore.intToStr(queueCount));
			requestStop();
		} catch (Throwable t) {
			PhoneCore.reportFatal("FATALCATCH: gh45fff");
		}
		running = false;
	}


}

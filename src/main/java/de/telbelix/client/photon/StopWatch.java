package de.telbelix.client.photon;

/**
 * Measures milliseconds while running; the time of each run adds up across stop() and start().
 */
public class StopWatch
{
	private long m_elapsed;
	private long m_startTime;
	private boolean m_running;

	/** Starts or resumes; a running watch stays as it is. */
	public void start()
	{
		if (!m_running)
		{
			// Uses wall-clock time, so a clock change during a run shifts the result.
			m_startTime = System.currentTimeMillis();
			m_running = true;
		}
	}

	/** Stops and keeps the elapsed time. */
	public void stop()
	{
		if (m_running)
		{
			m_elapsed += System.currentTimeMillis() - m_startTime;
			m_running = false;
		}
	}

	/** Milliseconds of all runs, the current one included. */
	public long getElapsedTime()
	{
		// Reading while running includes the current run without stopping it.
		return m_running ? m_elapsed + System.currentTimeMillis() - m_startTime : m_elapsed;
	}
}

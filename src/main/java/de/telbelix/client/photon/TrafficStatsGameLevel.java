/*
 * Accumulates byte sizes and message counts for outgoing operations and for incoming results and
 * events. It also tracks the slowest callback times and the longest gaps between dispatch calls
 * and between send calls. Callers report each message through the Count methods, each callback
 * duration through the TimeFor methods, and each loop pass through the two Called methods. The
 * getters and Total sums only read this shared state. The previous dispatch and send times are
 * kept in fields between calls, and all times are millisecond readings from TimeUtilities.
 */
package de.telbelix.client.photon;

/** 
* Collects informations about the traffic (ingoing and outgoing bytes) and 
* processed Operations, Events and Results on game level (e.g. "Shoot"-Operation
* event for shooting the player and "Hit"-Result to notify that the player
* was hitted. 
* <p>The counters are updated by CountOperation, CountResult and CountEvent.</p>
*/

public class TrafficStatsGameLevel 
{
	public int getOperationByteCount() 
	{
		return operationByteCount;
	}
	private void setOperationByteCount(int value) 
	{
		operationByteCount = value;
	}
	public int getOperationCount() 
	{
		return operationCount;
	}
	private void setOperationCount(int value) 
	{
		operationCount = value;
	}
	public int getResultByteCount() 
	{
		return resultByteCount;
	}
	private void setResultByteCount(int value) 
	{
		resultByteCount = value;
	}
	public int getResultCount() 
	{
		return resultCount;
	}
	private void setResultCount(int value) 
	{
		resultCount = value;
	}
	public int getEventByteCount() 
	{
		return eventByteCount;
	}
	private void setEventByteCount(int value) 
	{
		eventByteCount = value;
	}
	public int getEventCount() 
	{
		return eventCount;
	}
	private void setEventCount(int value) 
	{
		eventCount = value;
	}
	public int getLongestOpResponseCallback() 
	{
		return longestOpResponseCallback;
	}
	private void setLongestOpResponseCallback(int value) 
	{
		longestOpResponseCallback = value;
	}
    public int getLongestOpResponseCallbackOpCode() 
	{
		return longestOpResponseCallbackOpCode;
	}
	private void setLongestOpResponseCallbackOpCode(int value) 
	{
		longestOpResponseCallbackOpCode = value;
	}
	public int getLongestEventCallback() 
	{
		return longestEventCallback;
	}
	private void setLongestEventCallback(int value) 
	{
		longestEventCallback = value;
	}
	public int getLongestEventCallbackCode() 
	{
		return longestEventCallbackCode;
	}
	private void setLongestEventCallbackCode(int value) 
	{
		longestEventCallbackCode = value;
	}
	public int getLongestDeltaBetweenDispatching() 
	{
		return longestDeltaBetweenDispatching;
	}
	private void setLongestDeltaBetweenDispatching(int value) 
	{
		longestDeltaBetweenDispatching = value;
	}
	
	public double getLongestDeltaBetweenSending() 
	{
		return longestDeltaBetweenSending;
	}
	// only keeps the value if it is longer than the current one
	public void setLongestDeltaBetweenSending(double value) 
	{
		if (value>longestDeltaBetweenSending)
		{
			longestDeltaBetweenSending = value;
		}
	}
	public int getDispatchCalls() 
	{
		return dispatchCalls;
	}
	private void setDispatchCalls(int value) 
	{
		dispatchCalls = value;
	}
	
	public int getSendOutgoingCommandsCalls() 
	{
		return sendOutgoingCommandsCalls;
	}
	private void setSendOutgoingCommandsCalls(int value) 
	{
		sendOutgoingCommandsCalls = value;
	}
    /**
     * Sums all three byte counters; like every counter here it is a plain int, so totals past
     * Integer.MAX_VALUE wrap to negative.
     */
    public int getTotalByteCount()
	{
		return this.operationByteCount + this.resultByteCount + this.eventByteCount;
	}

    public int TotalMessageCount()
	{
		return this.operationCount + this.resultCount + this.eventCount;
	}

    /**
     * Results and events count as incoming traffic, and operations as outgoing.
     */
    public int TotalIncomingByteCount()
	{
		return this.resultByteCount + this.eventByteCount;	
	}

    public int TotalIncomingMessageCount() 
	{
        return this.resultCount + this.eventCount;
    }

    public int TotalOutgoingByteCount()
	{
		return this.operationByteCount;
	}

    public int TotalOutgoingMessageCount()
	{
		return this.operationCount;
	}		

	/**
	 * Adds the given size and one message; a zero or negative size is added as it is.
	 */
	public void CountOperation(int Bytes)
	{
		this.operationByteCount += Bytes;
		this.operationCount += 1;
	}
	public void CountResult(int Bytes)
	{
		this.resultByteCount += Bytes;
		this.resultCount += 1;
	}
	public void CountEvent(int Bytes)
	{
		this.eventByteCount += Bytes;
		this.eventCount += 1;
	}
	
	/**
	 * Keeps only a strictly longer time, so on a tie the first opcode stays; the byte code is
	 * widened with its sign, so (byte) 253 is stored as -3.
	 */
	public void TimeForResponseCallback(byte operationCode, int timeElapsed)
	{
		if (timeElapsed>longestOpResponseCallback)
		{
			longestOpResponseCallback = timeElapsed;
			longestOpResponseCallbackOpCode = operationCode;
		}
	}
	/**
	 * Follows the same rule as for responses, keeping the longest event callback and its event
	 * code.
	 */
	public void TimeForEventCallback(byte eventCode, int timeElapsed)
	{
		if (timeElapsed>longestEventCallback)
		{
			longestEventCallback = timeElapsed;
			longestEventCallbackCode = eventCode;
		}
	}
	
	public void DispatchIncomingCommandsCalled() 
	{
	    // timeOfLastDispatchCall starts at 0, so the first call records no gap and only sets the
	    // reference time.
	    if (timeOfLastDispatchCall!=0) 
		{
	        // The difference of the millisecond readings is taken first and then cast to int.
	        int delta = (int) (TimeUtilities.GetCurrentMilliseconds() - timeOfLastDispatchCall);
	        // Readings of 1000.0 and then 1012.7 give a gap of 12, which replaces a smaller stored
	        // maximum.
	        if (delta > longestDeltaBetweenDispatching) 
			{
	            longestDeltaBetweenDispatching = delta;
	        }
	    }
	
	    dispatchCalls++;
	    // The clock is read again here instead of reusing the earlier reading, so the next gap
	    // starts after this bookkeeping.
	    timeOfLastDispatchCall = TimeUtilities.GetCurrentMilliseconds();
	}
	
	public void SendOutgoingCommandsCalled() 
	{
	    // Unlike dispatch, there is no zero check, because timeOfLastSendCall is set at
	    // construction; the first gap is therefore measured from object creation, and the fraction
	    // is kept.
	    double delta = TimeUtilities.GetCurrentMilliseconds() - this.timeOfLastSendCall;
	    if (delta > longestDeltaBetweenSending) 
		{
	        longestDeltaBetweenSending = delta;
	    }
	    sendOutgoingCommandsCalls++;
	    timeOfLastSendCall = TimeUtilities.GetCurrentMilliseconds();
	}
	
	public String ToString() 
	{
	    return "OperationByteCount: " + operationByteCount + " ResultByteCount: " + resultByteCount + " EventByteCount: " + eventByteCount;
	}
	
	public String ToStringVitalStats() 
	{
	    return "Longest delta between Send: " + longestDeltaBetweenSending + "ms Dispatch: " + longestDeltaBetweenDispatching + "ms.\nLongest callback OnEv: " + longestEventCallback + "=" + longestEventCallbackCode + "ms OnResp: " + longestOpResponseCallback + "=" + longestOpResponseCallbackOpCode + "ms.\nCalls of Send: " + sendOutgoingCommandsCalls + " Dispatch: " + dispatchCalls + ".";
	}

    private int operationByteCount = 0;
    private int
	operationCount = 0;
    private int
	resultByteCount = 0;
    private int
	resultCount = 0;
    private int
	eventByteCount = 0;
    private int
	eventCount = 0;
    private int
	longestOpResponseCallback = 0;
    private int
	longestOpResponseCallbackOpCode = 0;
    private int
	longestEventCallback = 0;
    private int
	longestEventCallbackCode = 0;
    private int
	longestDeltaBetweenDispatching = 0;
    /**
     * This is a double, unlike the int dispatch gap, so fractions of a millisecond are kept.
     */
    private double
	longestDeltaBetweenSending = 0;
    private int
	dispatchCalls = 0;
    private int
	sendOutgoingCommandsCalls = 0;
    /**
     * Stays 0 until the first dispatch call, and that zero marks that no earlier call exists.
     */
    private double
	timeOfLastDispatchCall;
    /**
     * Set when the object is built, so it serves as the starting point for the first send gap.
     */
    private double
	timeOfLastSendCall = TimeUtilities.GetCurrentMilliseconds();
}

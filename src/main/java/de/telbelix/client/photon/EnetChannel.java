package de.telbelix.client.photon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One channel of the UDP (ENET) peer: its incoming and outgoing command queues and its sequence
 * numbers. The peer locks the channel while it uses them.
 */
class EnetChannel
{
	private byte m_channelNumber;

	private List<NCommand> m_incomingReliableCommandsList;
	private List<NCommand> m_incomingUnreliableCommandsList;
	private List<NCommand> m_outgoingReliableCommandsList;
	private List<NCommand> m_outgoingUnreliableCommandsList;

	// the last dispatched incoming and the last used outgoing sequence numbers; 0 before the first
	private int m_incomingReliableSequenceNumber;
	private int m_incomingUnreliableSequenceNumber;
	private int m_outgoingReliableSequenceNumber;
	private int m_outgoingUnreliableSequenceNumber;

	// set when a command is added to an incoming queue, so sortIfNeeded sorts it before dispatch
	boolean m_incomingReliableCommandsListNeedsSort;
	boolean m_incomingUnreliableCommandsListNeedSort;

	/**
	 * commandBufferSize only sets the initial capacity of the four lists; they grow past it.
	 */
	EnetChannel(byte channelNumber, int commandBufferSize)
	{
		m_channelNumber = channelNumber;
		m_incomingReliableCommandsList = new ArrayList<NCommand>(commandBufferSize);
		m_incomingUnreliableCommandsList = new ArrayList<NCommand>(commandBufferSize);
		m_outgoingReliableCommandsList = new ArrayList<NCommand>(commandBufferSize);
		m_outgoingUnreliableCommandsList = new ArrayList<NCommand>(commandBufferSize);
	}

	byte getChannelNumber()
	{
		return m_channelNumber;
	}

	List<NCommand> getIncomingReliableCommandsList()
	{
		return m_incomingReliableCommandsList;
	}

	List<NCommand> getIncomingUnreliableCommandsList()
	{
		return m_incomingUnreliableCommandsList;
	}

	List<NCommand> getOutgoingReliableCommandsList()
	{
		return m_outgoingReliableCommandsList;
	}

	List<NCommand> getOutgoingUnreliableCommandsList()
	{
		return m_outgoingUnreliableCommandsList;
	}

	int getIncomingReliableSequenceNumber()
	{
		return m_incomingReliableSequenceNumber;
	}

	void setIncomingReliableSequenceNumber(int value)
	{
		m_incomingReliableSequenceNumber = value;
	}

	int getIncomingUnreliableSequenceNumber()
	{
		return m_incomingUnreliableSequenceNumber;
	}

	void setIncomingUnreliableSequenceNumber(int value)
	{
		m_incomingUnreliableSequenceNumber = value;
	}

	int getOutgoingReliableSequenceNumber()
	{
		return m_outgoingReliableSequenceNumber;
	}

	int nextOutgoingReliableSequenceNumber()
	{
		// Pre-increment: the first number handed out is 1, and 0 means none has been used yet.
		return ++m_outgoingReliableSequenceNumber;
	}

	int nextOutgoingUnreliableSequenceNumber()
	{
		return ++m_outgoingUnreliableSequenceNumber;
	}

	boolean containsReliableSequenceNumber(int reliableSequenceNumber)
	{
		return fetchReliableSequenceNumber(reliableSequenceNumber) != null;
	}

	/** Returns the queued incoming reliable command with this number, or null. */
	NCommand fetchReliableSequenceNumber(int reliableSequenceNumber)
	{
		// Linear scan; returns the first command with that number.
		for (NCommand command : m_incomingReliableCommandsList)
		{
			if (command.m_reliableSequenceNumber == reliableSequenceNumber)
				return command;
		}
		return null;
	}

	boolean containsUnreliableSequenceNumber(int unreliableSequenceNumber)
	{
		for (NCommand command : m_incomingUnreliableCommandsList)
		{
			if (command.m_unreliableSequenceNumber == unreliableSequenceNumber)
				return true;
		}
		return false;
	}

	/** Empties all four queues; the sequence numbers stay. */
	void clearAll()
	{
		m_incomingReliableCommandsList.clear();
		m_incomingUnreliableCommandsList.clear();
		m_outgoingReliableCommandsList.clear();
		m_outgoingUnreliableCommandsList.clear();
	}

	/**
	 * Sorts the incoming queues that got new commands by their sequence numbers. With a limit above
	 * 0, the oldest incoming unreliable commands past that limit are dropped.
	 */
	void sortIfNeeded(int limitOfUnreliableCommands)
	{
		// Lists are sorted in NCommand's natural order; a list whose flag is not set stays as it
		// is, even if unsorted.
		if (m_incomingReliableCommandsListNeedsSort)
		{
			Collections.sort(m_incomingReliableCommandsList);
			m_incomingReliableCommandsListNeedsSort = false;
		}

		if (m_incomingUnreliableCommandsListNeedSort)
		{
			Collections.sort(m_incomingUnreliableCommandsList);
			m_incomingUnreliableCommandsListNeedSort = false;
		}

		// Example: 4 queued commands with limit 2 give a surplus of 2, and the two at the front
		// are removed.
		int surplus = m_incomingUnreliableCommandsList.size() - limitOfUnreliableCommands;
		// A limit of 0 or less never drops anything.
		if (limitOfUnreliableCommands > 0 && surplus > 0)
		{
			// The front holds the lowest numbers only when the list was sorted, so this step
			// relies on the sort above.
			m_incomingUnreliableCommandsList.subList(0, surplus).clear();
		}
	}
}

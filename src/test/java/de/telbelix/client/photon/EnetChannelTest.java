/*
 * Tests EnetChannel on its own, with commands built directly rather than received. It covers the
 * separate outgoing counters for each kind and sorting of the incoming queues only when their flag
 * is set. It also covers lookup by sequence number and the dropping of the oldest unreliable
 * commands above a limit.
 */
package de.telbelix.client.photon;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class EnetChannelTest
{
	private static NCommand reliable(int sequenceNumber)
	{
		// Reliable helpers use type 6 and unreliable helpers type 7, each setting only its own
		// kind of sequence number; the one-byte body is never read here.
		NCommand command = new NCommand(new EnetPeer(), (byte) 6, new byte[1], (byte) 0);
		command.m_reliableSequenceNumber = sequenceNumber;
		return command;
	}

	private static NCommand unreliable(int sequenceNumber)
	{
		NCommand command = new NCommand(new EnetPeer(), (byte) 7, new byte[1], (byte) 0);
		command.m_unreliableSequenceNumber = sequenceNumber;
		return command;
	}

	/**
	 * Maps a queue to its sequence numbers of one kind, so whole orders can be compared as lists.
	 */
	private static List<Integer> numbers(List<NCommand> commands, boolean reliable)
	{
		return commands.stream().map(c -> reliable ? c.m_reliableSequenceNumber : c.m_unreliableSequenceNumber).collect(Collectors.toList());
	}

	@Test
	void outgoingSequenceNumbersCountUpPerKindFromOne()
	{
		EnetChannel channel = new EnetChannel((byte) 1, 10);
		// The counter starts at 0 and next increments before returning, so the first number handed
		// out is 1; the getter does not advance it.
		assertEquals(0, channel.getOutgoingReliableSequenceNumber());
		assertEquals(1, channel.nextOutgoingReliableSequenceNumber());
		assertEquals(2, channel.nextOutgoingReliableSequenceNumber());
		assertEquals(2, channel.getOutgoingReliableSequenceNumber());
		// The unreliable counter is separate, so it still starts at 1 after two reliable numbers.
		assertEquals(1, channel.nextOutgoingUnreliableSequenceNumber());
	}

	@Test
	void flaggedIncomingQueuesAreSortedAndFoundByNumber()
	{
		EnetChannel channel = new EnetChannel((byte) 0, 10);
		channel.getIncomingReliableCommandsList().addAll(List.of(reliable(3), reliable(1), reliable(2)));
		channel.getIncomingUnreliableCommandsList().addAll(List.of(unreliable(5), unreliable(4)));

		// Filling the lists through the getters does not set the flags, so this call leaves them
		// in insertion order.
		channel.sortIfNeeded(0);
		assertEquals(List.of(3, 1, 2), numbers(channel.getIncomingReliableCommandsList(), true), "not flagged, not sorted");

		channel.m_incomingReliableCommandsListNeedsSort = true;
		channel.m_incomingUnreliableCommandsListNeedSort = true;
		channel.sortIfNeeded(0);
		assertEquals(List.of(1, 2, 3), numbers(channel.getIncomingReliableCommandsList(), true));
		assertEquals(List.of(4, 5), numbers(channel.getIncomingUnreliableCommandsList(), false));

		assertTrue(channel.containsReliableSequenceNumber(2));
		// fetch returns the very command object held in the queue.
		assertSame(channel.getIncomingReliableCommandsList().get(1), channel.fetchReliableSequenceNumber(2));
		assertFalse(channel.containsReliableSequenceNumber(4));
		assertNull(channel.fetchReliableSequenceNumber(4));
		assertTrue(channel.containsUnreliableSequenceNumber(5));
		assertFalse(channel.containsUnreliableSequenceNumber(3));
	}

	@Test
	void unreliableLimitDropsTheOldest()
	{
		EnetChannel channel = new EnetChannel((byte) 0, 10);
		channel.getIncomingUnreliableCommandsList().addAll(List.of(unreliable(4), unreliable(1), unreliable(3), unreliable(2)));
		channel.m_incomingUnreliableCommandsListNeedSort = true;
		// A limit of 0 turns dropping off.
		channel.sortIfNeeded(0);
		assertEquals(4, channel.getIncomingUnreliableCommandsList().size(), "limit 0 keeps all");

		// With four sorted commands and a limit of 2 the surplus is 2, so numbers 1 and 2 at the
		// front are removed and 3 and 4 stay.
		channel.sortIfNeeded(2);
		assertEquals(List.of(3, 4), numbers(channel.getIncomingUnreliableCommandsList(), false));
	}
}

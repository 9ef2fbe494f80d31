package de.telbelix.client.photon;

/**
 * Contains byte and package count for in- and outgoing data traffic statistics and accumulates timings/values for statistics.
 * <p/>
 * @see TrafficStatsGameLevel
 */
public class TrafficStats {

    /**
     * Number of commands reliably sent, received or dispatched (depending on context this is created for).
     * Value increases when a command was sent or received. See DebugLevel.All.
     */
    private int reliableCommandCount;

    public int getReliableCommandCount() {
        return reliableCommandCount;
    }

    public void setReliableCommandCount(int reliableCommandCount) {
        this.reliableCommandCount = reliableCommandCount;
    }

    /**
     * Number of commands unreliable sent, received or dispatched (depending on context this is created for).
     * Value increases when a command was sent or received. See DebugLevel.All.
     */
    private int unreliableCommandCount;

    public int getUnreliableCommandCount() {
        return unreliableCommandCount;
    }

    public void setUnreliableCommandCount(int unreliableCommandCount) {
        this.unreliableCommandCount = unreliableCommandCount;
    }

    /**
     * Number of commands fragmented send, received or dispatched (depending on context this is created for).
     * Value increases when a command was sent or received. See DebugLevel.All.
     */
    private int fragmentCommandCount;

    /**
     * Number of commands fragmented send, received or dispatched (depending on context this is created for).
     * Value increases when a command was sent or received. See DebugLevel.All.
     */
    public int getFragmentCommandCount() {
        return fragmentCommandCount;
    }

    public void setFragmentCommandCount(int fragmentCommandCount) {
        this.fragmentCommandCount = fragmentCommandCount;
    }

    /**
     * Number of control commands sent or received.
     * Value increases when a command was sent or received. See DebugLevel.All.
     */
    private int controlCommandCount;

    public int getControlCommandCount() {
        return controlCommandCount;
    }

    /**
     * Raises only the count; the byte total is left alone, unlike CountControlCommand.
     */
    public void increaseControlCommandCount() {
        this.controlCommandCount++;
    }

    public void setControlCommandCount(int controlCommandCount) {
        this.controlCommandCount = controlCommandCount;
    }

    /**
     * Number of packages sent or received (depending on context this is created for).
     * Value increases when a command was sent or received. See DebugLevel.All.
     */
    private int totalPacketCount;

    public int getTotalPacketCount() {
        return totalPacketCount;
    }

    public void increaseTotalPacketCount() {
        this.totalPacketCount++;
    }

    public void setTotalPacketCount(int totalPacketCount) {
        this.totalPacketCount = totalPacketCount;
    }

    /**
     * Number of commands being sent or received in packages. The latter can include multiple commands.
     */
    private int totalCommandsInPackets;

    public int getTotalCommandsInPackets() {
        return totalCommandsInPackets;
    }

    /**
     * Adds the given number rather than one; EnetPeer passes the command count of a package.
     */
    public void addTotalCommandsInPackets(int totalCommandsInPackets) {
        this.totalCommandsInPackets += totalCommandsInPackets;
    }

    public void increaseTotalCommandsInPackets() {
        this.totalCommandsInPackets++;
    }

    public void setTotalCommandsInPackets(int totalCommandsInPackets) {
        this.totalCommandsInPackets = totalCommandsInPackets;
    }

    /**
     * Size of command payload (and header w/o package headers), that got sent or received delivered reliable.
     * Value increases when a command was sent or received. See DebugLevel.All.
     */
    private int reliableCommandBytes;

    public int getReliableCommandBytes() {
        return reliableCommandBytes;
    }

    public void setReliableCommandBytes(int reliableCommandBytes) {
        this.reliableCommandBytes = reliableCommandBytes;
    }

    /**
     * Size of command payload (and header w/o package headers), that got sent or received unreliable.
     * Value increases when a command was sent or received. See DebugLevel.All.
     */
    private int unreliableCommandBytes;

    public int getUnreliableCommandBytes() {
        return unreliableCommandBytes;
    }

    public void setUnreliableCommandBytes(int unreliableCommandBytes) {
        this.unreliableCommandBytes = unreliableCommandBytes;
    }

    /**
     * Size of command payload (and header w/o package headers), that got sent or received as fragment.
     * Value increases when a command was sent or received. See DebugLevel.All.
     */
    private int fragmentCommandBytes;


    public int getFragmentCommandBytes() {
        return fragmentCommandBytes;
    }

    public void setFragmentCommandBytes(int fragmentCommandBytes) {
        this.fragmentCommandBytes = fragmentCommandBytes;
    }

    /**
     * Size of control command payload that got sent or received.
     * Value increases when a command was sent or received. See DebugLevel.All.
     */
    private int controlCommandBytes;


    public int getControlCommandBytes() {
        return controlCommandBytes;
    }

    public void addControlCommandBytes(int controlCommandBytes) {
        this.controlCommandBytes += controlCommandBytes;
    }

    public void setControlCommandBytes(int controlCommandBytes) {
        this.controlCommandBytes = controlCommandBytes;
    }

    /**
     * Size of package header in bytes. Important to calculate full traffic amount size otherwise only contained as payload.
     */
    private int packageHeaderSize;

    public int getPackageHeaderSize() {
        return packageHeaderSize;
    }

    public void setPackageHeaderSize(int packageHeaderSize) {
        this.packageHeaderSize = packageHeaderSize;
    }

    /**
     * packageHeaderSize is added once per counted packet in TotalPacketBytes.
     */
    public TrafficStats(int packageHeaderSize) {
        this.packageHeaderSize = packageHeaderSize;
    }

    public int TotalCommandCount() {
        return reliableCommandCount + unreliableCommandCount + fragmentCommandCount + controlCommandCount;
    }

    public int TotalCommandBytes() {
        return reliableCommandBytes + unreliableCommandBytes + fragmentCommandBytes + controlCommandBytes;
    }

    /**
     * e.g. 500 command bytes, 10 packets and a 7-byte header give 570.
     */
    public int TotalPacketBytes() {
        return TotalCommandBytes() + totalPacketCount * packageHeaderSize;
    }

    /**
     * Each call adds one command and its size; use it instead of the separate add and increase
     * methods to keep both in step.
     */
    public void CountControlCommand(int size) {
        controlCommandBytes += size;
        controlCommandCount++;
    }

    public void CountReliableOpCommand(int size) {
        reliableCommandBytes += size;
        reliableCommandCount++;
    }

    public void CountUnreliableOpCommand(int size) {
        unreliableCommandBytes += size;
        unreliableCommandCount++;
    }

    public void CountFragmentOpCommand(int size) {
        fragmentCommandBytes += size;
        fragmentCommandCount++;
    }

    /**
     * Named with a capital T, so it does not override Object.toString.
     */
    public String ToString() {
        return "TotalPacketBytes: " + TotalPacketBytes() + "\nTotalCommandBytes: " + TotalCommandBytes() + "\nTotalPacketCount: " + totalPacketCount + "\nTotalCommandsInPackets: " + totalCommandsInPackets;
    }

}

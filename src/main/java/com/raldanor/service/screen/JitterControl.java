/*
 * Paces frame sending from acknowledgement timing. Senders call channelIsFree or estimatedDelay
 * before sending and newImage on each send, which hands out a wrapping sequence number and records
 * the send time; receivedAck takes the acknowledged number and its transfer time. The last five
 * sender intervals and the last five transfer times are kept, and their medians decide whether the
 * goal interval grows, shrinks or stays, with the listener told of every new value.
 */
package com.raldanor.service.screen;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;

public class JitterControl {

    public enum FreqCorrection {
        MARAD /*keep*/, GYORSIT /*faster*/, LASSIT/*slower*/
    }


    /**
     * receivedAck shortens the interval once freqUnchangedSince reaches this count and the
     * receiver median is not too high.
     */
    private final int CORRECTION_SAMPLE_RATE_COUNTER = 4;
    private int freqUnchangedSince; // in sample size
    private int goalFrequency; // in msec
    private long lastSentTime = 0;


    /**
     * Ceiling on unacknowledged images; replaced by 1500 / goalFrequency after each interval
     * change, e.g. 1500 / 80 gives 18.
     */
    private int max_unacked_msg = 1000;
    private int imgsInTheChannel = 0;
    private byte seqNumber = 0;

    private SenderProfiler senderProfiler;
    private TransferTimeCalculator transferTimeCalculator;

    private FrequencyListener frequencyListener;


    public JitterControl() {
        senderProfiler = new SenderProfiler();
        transferTimeCalculator = new TransferTimeCalculator();
        frequencyListener = null;
        reset();
    }

    public void setFrequencyListener(final FrequencyListener freqListener){
        synchronized (this) {
            frequencyListener = freqListener;
            frequencyListener.onChanged(goalFrequency);
        }
    }

    public long estimatedDelay() {
        // Milliseconds until the next send is due, never negative: last send at 1000, goal 100,
        // now 1030 gives 70.
        return Math.max(lastSentTime + goalFrequency - System.currentTimeMillis(), 0L);
    }
    
    
    private void reset(){
        seqNumber = 0;
        goalFrequency = 100;
        // Starting at 3, one more acknowledgement with a valid median brings this to 4, so the
        // next check can shorten the interval.
        freqUnchangedSince = 3;
        transferTimeCalculator.reset();
        senderProfiler.reset();
        notifyFrequencyListener();
    }

    public synchronized void receivedAck(byte sequenceNumber, long transferTime) {
        // A transfer time of 0 is not recorded; masking turns the signed byte into 0 to 255 to
        // match the value given to block.
        if (isNotFirstPackage(transferTime))
            transferTimeCalculator.add((int) transferTime, sequenceNumber & 0xFF);
        int median = transferTimeCalculator.getMedian();
        FreqCorrection frequencyCorrection = determineCorrectionRule(median);
        switch (frequencyCorrection) {
            case LASSIT:
                // Lengthens the interval, clears the samples and drops new ones until the
                // acknowledgement numbered two past the next number to be handed out, so times
                // measured at the old pace are discarded.
                decreaseFrequency(median);
                transferTimeCalculator.block(getNextSeq());
                freqUnchangedSince = 0;
                break;
            case MARAD:
                // -1 means fewer than five samples, which do not count toward a speed-up.
                if (median != -1)
                    freqUnchangedSince++;
                break;
            case GYORSIT:
                increaseFrequency();
                transferTimeCalculator.block(getNextSeq());
                freqUnchangedSince = 1;
                break;
        }
        if (frequencyCorrection != FreqCorrection.MARAD)
            max_unacked_msg = 1500 / goalFrequency;
        decreaseImgInChannel();
    }

    private FreqCorrection determineCorrectionRule(int receiverMedian) {
        long senderMedian = senderProfiler.getMedian();
        // Example: sender median 100 and receiver median 130 gives 120 < 130, so the interval is
        // raised to 143.
        if (senderMedian * 1.2 < receiverMedian)
            return FreqCorrection.LASSIT;
        else if (freqUnchangedSince == CORRECTION_SAMPLE_RATE_COUNTER)
            return FreqCorrection.GYORSIT;
        return FreqCorrection.MARAD;
    }

    private void decreaseFrequency(int median){
        goalFrequency = (int)(1.1 * median);
        normalizeFrequency();
        notifyFrequencyListener();
    }

    private void increaseFrequency(){
        // A 20 percent shorter interval, e.g. 100 becomes 80, before clamping to 40 to 1000 ms.
        goalFrequency =  (int)(0.8 * goalFrequency);
        normalizeFrequency();
        notifyFrequencyListener();
    }

    private void normalizeFrequency(){
        goalFrequency = Math.max(Math.min(goalFrequency, 1000), 40);
    }

    private void notifyFrequencyListener(){
        synchronized (this) {
            if (frequencyListener != null)
                frequencyListener.onChanged(goalFrequency);
        }
    }

    private void decreaseImgInChannel(){
        // Clamped at zero so acknowledgements beyond the images sent do not make the count
        // negative.
        imgsInTheChannel = Math.max(0, imgsInTheChannel-1);
    }

    public synchronized byte newImage(long sendingTime) {
        // Profiled before lastSentTime is updated, so the sample is the gap since the previous
        // send.
        senderProfiler.send(sendingTime);
        byte sn = seqNumber;
        // Wraps from 255 to 0 in unsigned terms; the returned number is the one before the
        // increment.
        seqNumber = (byte)((sn + 1) & 0xFF);
        imgsInTheChannel++;
        lastSentTime = sendingTime;
        return (byte)(sn & 0xFF);
    }

    private int getNextSeq(){
        return (seqNumber + 2) & 0xFF;
    }

    public boolean channelIsFree() {
        // Busy when too many images are unacknowledged or fewer than goalFrequency ms have passed
        // since the last send.
        if (imgsInTheChannel > max_unacked_msg)
            return false;
        return lastSentTime + goalFrequency <= System.currentTimeMillis();
    }

    private static boolean isNotFirstPackage(long transferTime){
        return transferTime != 0;
    }

    private class SenderProfiler {
        private final int limit = 5;
        private LinkedList<Long> list = new LinkedList<>();
        public void send(long sendingTime){
            if (lastSentTime == 0) return; //discard first package
            if (list.size() == limit)
                list.remove();
            list.add(sendingTime - lastSentTime);
        }

        long getMedian() {
            if (list.size() == 0)
                return goalFrequency;
            LinkedList<Long> sortedCopy = new LinkedList<>(list);
            Collections.sort(sortedCopy);
            int middle = sortedCopy.size() / 2;
            return sortedCopy.size() % 2 == 1 ? sortedCopy.get(middle) : (sortedCopy.get(middle - 1) + sortedCopy.get(middle)) / 2;
        }

        public void reset(){
            list.clear();
        }
    }

    private class TransferTimeCalculator {
        private final int limit = 5;
        private LinkedList<Integer> list = new LinkedList<>();
        private boolean drop = false;
        private int unLockerSeq = -1;

        public void add(Integer e, final int sequenceNumber) {
            // The acknowledgement named by block ends dropping, and its own time is recorded.
            if(drop && unLockerSeq == sequenceNumber){
                //unlock
                drop = false;
            }
            if (drop) {
                return;
            }
            if (list.size() == limit)
                list.remove();
            list.add(e);
        }

        public void block(int unLockerSeq) {
            this.unLockerSeq = unLockerSeq;
            drop = true;
            list.clear();
        }

        int getMedian() {
            // -1 until five samples exist; since the list never exceeds five, the median is then
            // the middle one, e.g. 40,50,60,70,80 gives 60.
            if (list.size() < limit)
                return -1;
            LinkedList<Integer> sortedCopy = new LinkedList<>(list);
            Collections.sort(sortedCopy);
            int middle = sortedCopy.size() / 2;
            return sortedCopy.size() % 2 == 1 ? sortedCopy.get(middle) : (sortedCopy.get(middle - 1) + sortedCopy.get(middle)) / 2;

        }

        public void reset(){
            list.clear();
            drop = false;
            unLockerSeq = -1;
        }

        @Override
        public String toString() {
            return Arrays.toString(list.toArray());
        }
    }
}

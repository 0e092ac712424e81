/*
 * Finds server addresses by sending a short chime message to every listed monitor at once and
 * taking the first complete reply. getServerAddressList opens one non-blocking framed channel per
 * monitor and registers each with a selector. It writes the two-byte chime and polls until some
 * channel returns a frame whose last byte is zero, which parseChimeResponse turns into records
 * that must carry the keys h, p and r. getServerAddress then picks one record at random, weighted
 * by its metric, and removes it, so repeated calls on the same list draw without replacement.
 */
package com.brameto.googlebigquery.client.communication;

import com.brameto.googlebigquery.client.core.Endpoint;
import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.ChimeRecord;
import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.channels.FramedSocketChannel;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

/**
 * A helper class to resolve multiple serverAddresses.
 */
public class ChimeManager
{
    
    private ChimeManager()
    {
        // prevent allocation
    }
    
    /**
     * Resolves a collection of serverAddresses asynchronously.
     * 
     * @param endpoints
     * The Connect info for all monitors.
     * @param timeoutSeconds
     * The timeout in seconds.
     * @param useSsl
     * Whether to use SSL
     * 
     * @return The address list response from the first monitor to respond.
     * 
     * @exception ErrorException
     * Thrown if unable to resolve to a server address.
     */
    public static List<ChimeRecord> getServerAddressList(List<Endpoint> endpoints,
                                                         long timeoutSeconds,
                                                         ILogger log,
                                                         boolean useSsl) throws ErrorException
    {
        // Any failure, including a timeout, no reachable monitor or a malformed reply, is logged
        // and rethrown as a connect failure whose message lists every monitor.
        try
        {
            return sendChimeMessage(endpoints, timeoutSeconds, useSsl);
        }
        catch(Exception e)
        {
            log.logError(PACKAGE, CLASS, "getServerAddress", "Connection failed.");
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.CONNECT_FAILURE.name(), 
                                                                               formatMonitors(endpoints), e);
        }
    }
    
    /**
     * The algorithm selects a random server from the servers provided in the
     * serverList parameter, weighted by each server's metric, and removes it
     * from the list.
     * 
     * @param serverList
     * A list of servers.
     */
    public static Endpoint getServerAddress(List<ChimeRecord> serverList)
    {
        // Calculate the ranges for each server.
        Range[] Ranges = new Range[serverList.size()];
        // Lays the metrics end to end on one number line; metrics 1, 3 and 1 give the ranges
        // [0,1), [1,4) and [4,5), so the middle server is chosen three times in five.
        double currentPos = 0;
        double newPos;
        double metric;
        for(int i = 0; i < serverList.size(); ++i)
        {
            metric = serverList.get(i).getMetric();
            newPos = currentPos + metric;
            Ranges[i] = new Range(currentPos, newPos);
            currentPos = newPos;
        }
        // nextDouble is in [0,1), so the draw lies in [0, total); with a total of 5, a draw of 2.5
        // falls in [1,4).
        double serverNumber = currentPos * ThreadLocalRandom.current().nextDouble();
        int comparison;
        int indexLow = 0;
        int indexHigh = Ranges.length;
        int indexMiddle;
        // Binary search works because the ranges are contiguous and ascending; for 2.5 over three
        // ranges, low 0 and high 3 give middle 1, which contains the draw and is returned.
        while (indexLow < indexHigh)
        {
            indexMiddle = (indexLow + indexHigh) / 2;
            comparison = Ranges[indexMiddle].contains(serverNumber);
            if (0 == comparison)
            {
                // returns the selected server and remove from the candidate
                // list
                return serverList.remove(indexMiddle).getConnectInfo();
            }
            else if (0 < comparison)
            {
                indexLow = indexMiddle + 1;
            }
            else
            {
                indexHigh = indexMiddle;
            }
        }
        // returns the selected server 0 and remove from the candidate list
        return serverList.remove(0).getConnectInfo();
    }
    
    private static List<ChimeRecord> sendChimeMessage(List<Endpoint> endpoints, 
                                                      long timeoutSeconds,
                                                      boolean useSsl) throws IOException, ErrorException
    {
        Selector selector = null;
        List<FramedSocketChannel> connectionList = new ArrayList<>(endpoints.size());
        // Maps each selection key to the position of its channel in connectionList and its buffer
        // in byteBuffers; keys are dropped as peers close, and the polling loop stops once none
        // remain.
        Map<SelectionKey, Integer> keyToIndex = new HashMap<>();
        try
        {
            selector = Selector.open();
            List<ByteBuffer> byteBuffers = new ArrayList<>(endpoints.size());
            int index = 0;
            for(Endpoint monitor : endpoints)
            {
                FramedSocketChannel connection = FramedSocketChannel.open(useSsl);
                int port = monitor.Port;
                // With SSL, the target port is one above the monitor's port.
                if(useSsl)
                {
                    port++;
                }
                try
                {
                    connection.connect(new InetSocketAddress(monitor.Address, port));
                    // Selector registration needs the channel in non-blocking mode, so the switch
                    // happens after connect and before register.
                    connection.getChannel().configureBlocking(false);
                    connectionList.add(connection);
                    byteBuffers.add(ByteBuffer.allocate(2048));
                    // index counts only successful connections, so it stays aligned with
                    // connectionList and byteBuffers even when a monitor fails and is skipped.
                    keyToIndex.put(connection.getChannel().register(selector, SelectionKey.OP_READ), index++);
                }
                catch(Exception e)
                {
                    // Let the subsequent connection attempts complete normally.
                    continue;
                }
            }
            ResizableByteBuffer chimeBuffer = new ResizableByteBuffer();
            writeChimeMessage(chimeBuffer);
            boolean hasTimeout = (timeoutSeconds > 0);
            // A timeout of 3 seconds gives a deadline 3000 ms from now; zero or a negative value
            // means wait until every channel has closed.
            long deadline = System.currentTimeMillis() + (timeoutSeconds * 1000);
            boolean chimeSent = false;
            while(!keyToIndex.isEmpty() &&
                    (!hasTimeout || System.currentTimeMillis() <= deadline))
            {
                // Only write the message once when using SSL.
                if(!useSsl || !chimeSent)
                {
                    // Without SSL the chime is written again to every connection on each pass of
                    // the loop, a pace set by the one-second select below; writeFrame is repeated
                    // until the message is fully consumed.
                    for(FramedSocketChannel connection : connectionList)
                    {
                        chimeBuffer.flip();
                        while(chimeBuffer.hasRemaining())
                        {
                            connection.writeFrame(chimeBuffer.getBuffer());
                        }
                    }
                    chimeSent = true;
                }
                // Check for response using the selector.
                selector.select(1000);
                Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
                while(selectedKeys.hasNext())
                {
                    int bytesRead;
                    SelectionKey key = selectedKeys.next();
                    // The key must be removed from the selected set by hand, or the selector would
                    // report it again after the next select.
                    selectedKeys.remove();
                    if(key.isValid() && key.isReadable())
                    {
                        int bufIndex = keyToIndex.get(key);
                        FramedSocketChannel connection = connectionList.get(bufIndex);
                        ByteBuffer buffer = byteBuffers.get(bufIndex);
                        bytesRead = connection.readFrame(buffer);
                        // -1 means the peer closed; dropping its key lets the loop end once every
                        // monitor has closed instead of waiting for the deadline.
                        if(bytesRead == -1)
                        {
                            connection.getChannel().close();
                            keyToIndex.remove(key);
                            continue;
                        }
                        // A frame counts as complete only when the read leaves the position at the
                        // limit and the last byte is zero; otherwise the loop waits and reads into
                        // the same buffer again.
                        if(bytesRead <= 0 || buffer.position() != buffer.limit() || 
                                                             buffer.get(buffer.position() - 1) != 0)
                        {
                            continue;
                        }
                        buffer.flip();
                        // The first complete reply wins; the finally block closes every
                        // connection, including the one that answered.
                        return parseChimeResponse(new ResizableByteBuffer(buffer));
                    }
                }
            }
            // Reached when the deadline passes or every connection has closed without sending a
            // complete reply.
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                        SCMessageKey.COMM_MESSAGE_TIMEOUT.name());
        }
        finally
        {
            for(FramedSocketChannel connection : connectionList)
            {
                connection.getChannel().close();
            }
            if(null != selector)
            {
                selector.close();
            }
        }
    }
    
    private static List<ChimeRecord> parseChimeResponse(ResizableByteBuffer response) throws ErrorException
    {
        // The first byte must be the chime opcode; the text that follows is parsed as records.
        int opCode = response.getUInt8();
        if(opCode != Razor.OB_OpCode.CHIME.getShortValue())
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                           SCMessageKey.INVALID_CHIME_RESPONSE.name());
        }
        String responseString = getNullTerminatedString(response.getBuffer());
        // Records are split on newlines with any spaces around them, pairs on runs of spaces and
        // keys from values on '='; a reply text of "h=a p=1 r=2\nh=b p=2 r=3" yields two records.
        String[] resultSets = RECORD_SPLIT.split(responseString);
        List<ChimeRecord> connectionList = new ArrayList<>(resultSets.length);
        for(String resultSet : resultSets)
        {
            if(resultSet.isEmpty())
            {
                continue;
            }
            String[] resultRecorde = PAIR_SPLIT.split(resultSet);
            Map<String, String> pairs = new HashMap<>(resultRecorde.length);
            for(String pair : resultRecorde)
            {
                if(pair.isEmpty())
                {
                    continue;
                }
                String[] keyValue = KEY_VALUE_SPLIT.split(pair);
                // A pair must split into exactly two parts with a non-empty key: "a=b=c" gives
                // three parts and "a=" gives one, since split drops trailing empty strings, so
                // both are skipped.
                if(keyValue.length != 2 || keyValue[0].isEmpty())
                {
                    continue;
                }
                pairs.put(keyValue[0], keyValue[1]);
            }
            // One record missing h, p or r rejects the whole reply; a repeated key keeps its last
            // value.
            if(pairs.get("h") == null || pairs.get("p") == null || pairs.get("r") == null)
            {
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                             SCMessageKey.INVALID_CHIME_RESPONSE.name());
            }
            connectionList.add(new ChimeRecord(pairs));
        }
        // A reply with no usable record, such as one holding only whitespace, is rejected as well.
        if(connectionList.isEmpty())
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INVALID_CHIME_RESPONSE.name());
        }
        return connectionList;
    }
    
    private static String getNullTerminatedString(ByteBuffer buffer)
    {
        // Lowering the limit by one leaves out the trailing zero byte that sendChimeMessage
        // required; trim then removes leading and trailing whitespace from the decoded text.
        buffer.limit(buffer.limit() - 1);
        return CHARSET_US_ASCII.decode(buffer).toString().trim();
    }
    
    private static void writeChimeMessage(ResizableByteBuffer buffer)
    {
        // The chime is the opcode byte followed by one zero byte.
        buffer.putUInt8(Razor.OB_OpCode.CHIME.getShortValue()).putSInt8((byte) 0);
    }

    private static String formatMonitors(List<Endpoint> monitors)
    {
        // Joins the monitors with ", " for the connect-failure message, with no separator after
        // the last.
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < monitors.size(); ++index)
        {
            builder.append(monitors.get(index));
            if (index < monitors.size() - 1)
            {
                builder.append(", ");
            }
        }
        return builder.toString();
    }

    /**
     * A range of doubles that is inclusive of start and exclusive of end.
     */
    private static class Range
    {
        private final double m_start;
        private final double m_end;

        /**
         * Creates a Range.
         *
         * @param start
         *        The inclusive start of the range.
         * @param end
         *        The exclusive end of this range.
         */
        public Range(final double start, final double end)
        {
            m_start = start;
            m_end = end;
        }

        /**
         * Determines if this range contains a double.
         *
         * @param value
         *        The value to search for in the range.
         *
         * @return 0 if value is in the range. -1 if value is before the range,
         *         i.e. less than the start. 1 if value is after the range,
         *         i.e. greater than or equal to the end.
         */
        public int contains(double value)
        {
            // A value equal to the end returns 1, so two adjacent ranges never both match the same
            // draw.
            if (value < m_start)
            {
                return -1;
            }
            else if (value >= m_end)
            {
                return 1;
            }

            return 0;
        }
    }

    /**
     * The possessive quantifiers take every space around the newline without backtracking; spaces
     * alone never start a new record.
     */
    private static final Pattern RECORD_SPLIT = Pattern.compile(" *+\\n *+");
    private static final Pattern PAIR_SPLIT = Pattern.compile(" +");
    private static final Pattern KEY_VALUE_SPLIT = Pattern.compile("=");
    /**
     * Chime replies are decoded as US-ASCII.
     */
    private static final Charset CHARSET_US_ASCII = Charset.forName("US-ASCII");
    private static final String CLASS = ChimeManager.class.getName();
    private static final String PACKAGE = ChimeManager.class.getPackage().toString();
}

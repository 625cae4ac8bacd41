/*
 * Reads a box-structured session file and turns it into a Session, where each box starts with a
 * 4-byte big-endian size and a 4-byte tag. parseFile walks the top-level boxes until it finds a
 * uuid box with the expected value. It then checks that the first inner box is cthd with both
 * header tags and the version byte, keeps the cthd contents in headerBytes, and reads the
 * following sdat box into payloadBytes after a checksum test. readHeader decodes headerBytes,
 * readShotLines flattens the XML in payloadBytes into tag:value lines, and buildShotList turns
 * those lines into shots, so parseFile has to run before readSession.
 */
package com.draratro.smarttennissensor.data2;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SessionFileParser {
    private static final byte[] headerTagA = new byte[]{(byte) 0x53, (byte) 0x53, (byte) 0x53, (byte) 0x53}; // SSSS
    private static final byte[] headerTagB = new byte[]{(byte) 0x54, (byte) 0x45, (byte) 0x4e, (byte) 0x4e}; // TENN
    /**
     * One byte that must follow the second header tag inside the cthd box; any other value makes
     * parseFile return 9.
     */
    private static final byte[] versionFlag = new byte[]{(byte) 0x10};
    private final byte[] uuidTag = new byte[]{(byte) 0x75, (byte) 0x75, (byte) 0x69, (byte) 0x64}; // uuid
    private final byte[] mdatTag = new byte[]{(byte) 0x6d, (byte) 0x64, (byte) 0x61, (byte) 0x74}; // mdat
    private final byte[] cthdTag = new byte[]{(byte) 0x63, (byte) 0x74, (byte) 0x68, (byte) 0x64}; // cthd
    private final byte[] sdatTag = new byte[]{(byte) 0x73, (byte) 0x64, (byte) 0x61, (byte) 0x74}; // sdat
    /**
     * Sixteen bytes that must follow a uuid box's size and tag; uuid boxes carrying any other
     * value are skipped and the scan goes on.
     */
    private byte[] uuidValue = new byte[]{(byte) 0xB4, (byte) 0x8E, (byte) 0xB1,
            (byte) 0x7E, (byte) 0x64, (byte) 0x97, (byte) 0x11, (byte) 0xE4,
            (byte) 0xB3, (byte) 0xB5, (byte) 0x00, (byte) 0x1B, (byte) 0xDC,
            (byte) 0x03, (byte) 0xDC, (byte) 0xC2}; // uuid value
    /**
     * Set by parseFile to the cthd box contents after its 8-byte size and tag, so it starts at the
     * first header tag; readHeader decodes it.
     */
    public byte[] headerBytes = null;
    /**
     * Set by verifyPayloadBlock to the sdat box contents after the checksum byte, even when the
     * checksum does not match; readShotLines parses it as XML.
     */
    public byte[] payloadBytes = null;
    private Session session = null;

    /**
     * Handles the box right after cthd, whose size and tag the caller has already read: returns 3
     * unless it is sdat, otherwise reads one checksum byte and the payload and returns 10 on a
     * checksum mismatch or 0 on a match.
     */
    private int verifyPayloadBlock(byte[] tmpTag,
                                   DataInputStream stream, int tmpSize)
            throws IOException {
        byte[] checksumBytes = new byte[1];
        byte[] calculatedChecksum;
        int state = 0;

        if (Arrays.equals(tmpTag, this.sdatTag)) {
            stream.mark(8); // keep the current position in memory
            stream.read(checksumBytes); // read the checksum
            // payload excludes size, tag and checksum byte
            int payloadSize = tmpSize - 8 - 1;
            // For an sdat box of size 109 the payload is 109 - 8 - 1 = 100 bytes; a negative size
            // or one larger than what is left in the stream throws IOException, which parseFile
            // reports as 4.
            checkBoxLength(payloadSize, stream);
            this.payloadBytes = new byte[payloadSize];
            stream.read(this.payloadBytes);
            calculatedChecksum = computeChecksum(this.payloadBytes);

            // Compares the stored byte with the low byte of the payload sum.
            if (Arrays.equals(checksumBytes, calculatedChecksum)) {
                // payload checksum is ok
            } else {
                state = 10; // checksum payload KO
            }

        } else {
            state = 3; // not expected block after header
        }

        return state;
    }

    /**
     * Bounds a box length before an array of that length is allocated, rejecting negatives and
     * anything beyond stream.available(), so a corrupt size field fails with IOException.
     */
    private static void checkBoxLength(int length, DataInputStream stream)
            throws IOException {
        if (length < 0 || length > stream.available()) {
            throw new IOException("Invalid box size: " + length);
        }
    }

    /**
     * Called right after an mdat tag whose 32-bit size is 1, with the 64-bit size next; that size
     * counts from the box start, so the stream is reset to the mark at the box start before
     * skipping.
     */
    private void skipBox(DataInputStream stream) throws IOException {
        // Skip box using the 64-bit size that follows the tag
        long mdatSize = stream.readLong();
        stream.reset();

        // skipBytes takes an int, so larger sizes are skipped in Integer.MAX_VALUE chunks:
        // 5,000,000,000 skips 2,147,483,647 twice and then the remaining 705,032,706.
        while (mdatSize > Integer.MAX_VALUE) {
            stream.skipBytes(Integer.MAX_VALUE);
            mdatSize -= Integer.MAX_VALUE;
        }

        stream.skipBytes((int) mdatSize);
    }

    /**
     * Sums the bytes as signed values and keeps the low 8 bits; Java's % keeps the sign, but the
     * byte cast gives the same low byte either way, e.g. a sum of 128 yields 0x80 and a sum of -1
     * yields 0xFF.
     */
    private byte[] computeChecksum(byte[] data) {
        int checksum = 0;

        for (byte value : data) {
            checksum += value;
        }

        byte tmp = (byte) (checksum % 256);
        return new byte[]{tmp};
    }

    /**
     * Clears headerBytes and payloadBytes first, so arrays from a previous file never survive a
     * failed parse.
     */
    public int parseFile(File file) {
        // returns a state depending on the status of the parsing
        // 0 -> ok
        // 1 -> no matching uuid box found
        // 2 -> first box in uuid box is not cthd
        // 3 -> block after header is not sdat
        // 4 -> exception while parsing
        // 5 -> IO exception while closing
        // 6 -> uuid value mismatch (returned as 1)
        // 7 -> 1st header tag invalid
        // 8 -> 2nd header tag invalid
        // 9 -> version flag KO
        // 10 -> payload checksum KO
        DataInputStream stream = null;
        // Starts at 1 so that an empty file, or one with no uuid box at all, reports that no
        // matching uuid box was found.
        int state = 1;

        byte[] version = new byte[1];
        byte[] tag = new byte[4];
        byte[] tmpTag = new byte[4];
        byte[] tmpUuid = new byte[16];

        int idx = 0;
        boolean uuidFound = false; // uuid box found

        this.headerBytes = null;
        this.payloadBytes = null;

        try {
            stream = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(file)));
            // Read all file until uuid box is found
            while (!uuidFound && stream.available() != 0) {

                // Marks the box start so the stream can return there after the size and tag have
                // been read.
                stream.mark(8); // keep the current position in memory
                idx = stream.readInt(); // read the size of the current box
                stream.read(tag); // read tag (uuid or mdat)
                uuidFound = Arrays.equals(tag, this.uuidTag); // true if the current tag is uuid

                // Only mdat boxes are checked for the 64-bit size form; every other non-uuid box
                // is skipped with its 32-bit size.
                if (Arrays.equals(tag, this.mdatTag) && idx == 1) {
                    skipBox(stream);
                } else {
                    if (!uuidFound) {
                        if (idx == 0) {
                            break; // a size of 0 means the box runs to the end of the file
                        }
                        stream.reset(); // back to the start of the current box
                        // The size includes the 8 bytes of size and tag, so skipping it from the
                        // box start lands on the next box.
                        stream.skipBytes(idx); // and jump to its end
                    } else {
                        // Rewinds to the uuid box start so its 16-byte value can be read after the
                        // size and tag.
                        stream.reset();
                        stream.mark(8); // keep the current position in memory
                        stream.skipBytes(8); // skip size and tag
                        stream.read(tmpUuid); // read uuid value
                        if (!Arrays.equals(tmpUuid, this.uuidValue)) { // not the expected uuid value
                            state = 6;
                            // 24 bytes (size, tag and 16-byte value) are already consumed, so this
                            // skips the rest of the uuid box; clearing uuidFound keeps the loop
                            // scanning.
                            stream.skipBytes(idx - 24);
                            uuidFound = false;
                        } else {
                            // Marks the first inner box so the cthd checks below can return to its
                            // start.
                            stream.mark(8); // keep the current position in memory
                            int boxSize = stream.readInt(); // size of the first box in the uuid box
                            stream.read(tmpTag); // tag of the first box in the uuid box

                            if (Arrays.equals(tmpTag, this.cthdTag)) {
                                stream.reset(); // back to the start of the cthd box
                                stream.readLong(); // skip size and tag
                                stream.read(tmpTag); // first header tag

                                if (Arrays.equals(tmpTag, headerTagA)) {

                                    // Reads and discards the four bytes between the two header
                                    // tags.
                                    stream.read(tmpTag);

                                    stream.read(tmpTag); // second header tag

                                    if (Arrays.equals(tmpTag, headerTagB)) {

                                        stream.read(version); // version flag

                                        if (Arrays.equals(version,
                                                versionFlag)) {

                                            stream.reset(); // back to the start of the cthd box

                                            // Read descriptor
                                            stream.skipBytes(8);
                                            // The size counts the 8 bytes just skipped, so a cthd
                                            // box of size 40 leaves 32 bytes for headerBytes.
                                            boxSize -= 8;
                                            checkBoxLength(boxSize, stream);
                                            this.headerBytes = new byte[boxSize];
                                            stream.read(this.headerBytes);

                                            // Verify first payload block

                                            stream.mark(8);
                                            // The sdat box must follow the cthd box directly; its
                                            // size and tag are read here and verifyPayloadBlock
                                            // handles the rest.
                                            idx = stream.readInt();
                                            stream.read(tmpTag);
                                            // uuidFound stays true here and for states 7, 8 and 9,
                                            // so the loop ends after this uuid box whatever the
                                            // result.
                                            state = verifyPayloadBlock(tmpTag, stream, idx);
                                        } else {
                                            state = 9; // version flag KO
                                        }

                                    } else {
                                        state = 8; // second tag header invalid
                                    }

                                } else {
                                    state = 7; // first tag header invalid
                                }

                            } else {
                                // Returns to the inner box start, which sits 24 bytes into the
                                // uuid box, so skipping idx - 24 reaches the end of the uuid box.
                                stream.reset();
                                stream.skipBytes(idx - 24);
                                // State 2 is only reported if no later uuid box is found; a later
                                // one overwrites it.
                                state = 2;
                                uuidFound = false;
                            }

                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including an IOException from checkBoxLength or reaching the end of the
            // file inside a box, is reported as 4.
            state = 4;

        } finally {

            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // A failed close overrides whatever state the parse produced.
                    state = 5;
                    e.printStackTrace();
                }
            }

        }

        // 6 only survives when no later uuid box matched, so it is reported like finding no uuid
        // box at all.
        if (state == 6) state = 1;

        return state;
    }

    /**
     * Each "Shot Data" line closes the current shot and opens a new one, each lettered line sets
     * one field on the current shot, and lines before the first "Shot Data" are dropped; only
     * values[0] is read.
     */
    public ShotList buildShotList(ArrayList<String>... values) {
        ShotList shotList = new ShotList();
        ShotData2 shotData2 = null;
        List<ShotData2> shots = new ArrayList<>();

        ArrayList<String> shotLines = values[0];
        for (int i = 0; i < shotLines.size(); i++) {
            String line = shotLines.get(i);
            // Splits at the first colon; lines from readShotLines always contain one, and "Shot
            // Data:" yields an empty value, which is not "Empty" and so still reaches the switch.
            int sep = line.indexOf(":");
            String value = line.substring(sep + 1);
            String tag = line.substring(0, sep);

            // Skipping "Empty" leaves the field at its ShotData2 default, e.g. a missing Q keeps
            // score at -1.
            if (value == null || value.equals("Empty")) {
                continue;
            }

            switch (tag) {
                case "Shot Data":
                    if (shotData2 != null) {
                        shots.add(shotData2);
                    }

                    shotData2 = new ShotData2();
                    break;
                case "A":
                    if (shotData2 != null) {
                        // Numeric values are parsed without a catch, so a non-numeric value throws
                        // NumberFormatException out of this method.
                        shotData2.setTimestamp(Long.parseLong(value));
                    }
                    break;
                case "B":
                    if (shotData2 != null) {
                        shotData2.setShotIndex(Integer.parseInt(value));
                    }
                    break;
                case "C":
                    if (shotData2 != null) {
                        shotData2.setStrokeType(value);
                    }
                    break;
                case "D":
                    if (shotData2 != null) {
                        shotData2.setSwingDirection(value);
                    }
                    break;
                case "E":
                    if (shotData2 != null) {
                        shotData2.setBallSpin(value);
                    }
                    break;
                case "F":
                    if (shotData2 != null) {
                        shotData2.setCourtSide(value);
                    }
                    break;
                case "G":
                    if (shotData2 != null) {
                        shotData2.setRacketFace(value);
                    }
                    break;
                case "H":
                    if (shotData2 != null) {
                        shotData2.setBallZone(value);
                    }
                    break;
                case "I":
                    if (shotData2 != null) {
                        shotData2.setResultNote(value);
                    }
                    break;
                case "J":
                    if (shotData2 != null) {
                        shotData2.setSwingCount(Integer.parseInt(value));
                    }
                    break;
                case "K":
                    if (shotData2 != null) {
                        shotData2.setSpeed(Float.parseFloat(value));
                    }
                    break;
                case "L":
                    if (shotData2 != null) {
                        shotData2.setImpactX(Double.parseDouble(value));
                    }
                    break;
                case "M":
                    if (shotData2 != null) {
                        shotData2.setImpactY(Double.parseDouble(value));
                    }
                    break;
                case "N":
                    if (shotData2 != null) {
                        shotData2.setImpactZ(Double.parseDouble(value));
                    }
                    break;
                case "O":
                    if (shotData2 != null) {
                        shotData2.setPeakForce(Double.parseDouble(value));
                    }
                    break;
                case "P":
                    if (shotData2 != null) {
                        shotData2.setPower(Float.parseFloat(value));
                    }
                    break;
                case "Q":
                    if (shotData2 != null) {
                        shotData2.setScore(Integer.parseInt(value));
                    }
                    break;
                case "R":
                    if (shotData2 != null) {
                        shotData2.setRotation(Integer.parseInt(value));
                    }
                    break;
                case "S":
                    if (shotData2 != null) {
                        shotData2.setHeight(Integer.parseInt(value));
                    }
                    break;
                case "T":
                    if (shotData2 != null) {
                        shotData2.setDuration(Integer.parseInt(value));
                    }
                    break;
                default:
                    // Nothing to do
                    break;
            }
        }

        // Adds the last shot, which no later "Shot Data" line has closed.
        if (shotData2 != null) {
            shots.add(shotData2);
        }

        shotList.setShots(shots);

        return shotList;
    }

    /**
     * Flattens each sd element into a "Shot Data:" line followed by exactly 20 lines, one per tag
     * A to T in that order, each "tag:value" or "tag:Empty"; on a parse error the stack trace is
     * printed and the lines gathered so far are returned.
     */
    public ArrayList<String> readShotLines() {
        ArrayList<String> result = new ArrayList<>();
        String[] tags = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
                "P", "Q", "R", "S", "T"};
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setNamespaceAware(true);
        // With external entities off, the parser does not load outside resources named in the
        // payload; a parser that rejects these features is used as it is.
        try {
            // do not resolve external entities
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // parser does not support these features
        }
        DocumentBuilder dBuilder = null;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new ByteArrayInputStream(this.payloadBytes));
            // Matches sd elements anywhere in the document, in document order.
            NodeList nList = doc.getElementsByTagName("sd");
            for (int i = 0; i < nList.getLength(); i++) {
                Node nNode = nList.item(i);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    result.add("Shot Data:");

                    for (String tag : tags) {
                        // Searches all descendants of the sd element and uses only the first match
                        // for each tag.
                        NodeList nodeList = eElement.getElementsByTagName(tag);
                        Element element = (Element) null;

                        if (nodeList.getLength() != 0) {
                            element = (Element) nodeList.item(0);
                        }

                        if (element == null) {
                            result.add(tag + ":" + "Empty");
                        } else {
                            // An empty element has no child and is reported as "Empty".
                            Node textElement = element.getFirstChild();
                            // The first child's node value is the text when that child is a text
                            // node.
                            result.add(tag + ":" + (textElement == null ? "Empty" : textElement.getNodeValue()));
                        }
                    }

                }


            }

        } catch (SAXException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } catch (ParserConfigurationException e3) {
            e3.printStackTrace();
        }

        return result;
    }

    /**
     * Decodes a fixed layout from the start of headerBytes: three 4-byte UTF-8 strings (name,
     * date, time), one type byte and a big-endian 8-byte duration, 21 bytes in all; with fewer
     * bytes readLong throws, the error is printed and null is returned.
     */
    public SessionHeader readHeader() {
        SessionHeader sessionHeader = null;
        byte[] nameByteArray = new byte[4];
        byte[] dateByteArray = new byte[4];
        byte[] timeByteArray = new byte[4];
        byte[] typeToCheck = new byte[1];

        DataInputStream stream = new DataInputStream(
                new ByteArrayInputStream(this.headerBytes));

        try {

            // On a new ByteArrayInputStream this returns to offset 0, so reading starts at the
            // first byte.
            stream.reset();
            stream.read(nameByteArray);
            stream.read(dateByteArray);
            stream.read(timeByteArray);
            stream.read(typeToCheck);
            long duration = stream.readLong();

            String name = new String(nameByteArray, "UTF-8");
            String date = new String(dateByteArray, "UTF-8");
            String time = new String(timeByteArray, "UTF-8");

            sessionHeader = new SessionHeader(name, date, time, typeToCheck[0],
                    duration);

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return sessionHeader;
    }

    /**
     * An unparsable payload gives no lines and so a ShotList with no shots.
     */
    public ShotList readShotList() {
        ArrayList<String> shotData = readShotLines();

        return buildShotList(shotData);
    }

    /**
     * Works on the arrays parseFile filled; the header is null when readHeader fails.
     */
    public Session readSession() {

        SessionHeader header = readHeader();
        ShotList shotList = readShotList();

        return new Session(header, shotList);
    }
}

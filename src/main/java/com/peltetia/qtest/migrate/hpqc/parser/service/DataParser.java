/*
 * Turns a table's binary data file into rows, one map entry per column, read in the order of the
 * table's columns. A header byte of 1 gives null. Otherwise the column type decides the layout of
 * the value, and integers and lengths are read big-endian by DataInputStream.
 */
package com.peltetia.qtest.migrate.hpqc.parser.service;

import com.peltetia.qtest.migrate.hpqc.parser.model.HpqcColumn;
import com.peltetia.qtest.migrate.hpqc.parser.model.HpqcColumnType;
import com.peltetia.qtest.migrate.hpqc.parser.model.HpqcRow;
import com.peltetia.qtest.migrate.hpqc.parser.model.HpqcTable;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class DataParser {

    /**
     * Reads rows until the end of the file. Each column is a 1 byte header followed by the raw value.
     */
    public List<HpqcRow> parse(File dataFile, HpqcTable table) throws IOException {
        List<HpqcRow> rows = new ArrayList<>();
        try (DataInputStream inputStream = openInputStream(dataFile)) {
            try {
                // The loop only ends on an exception. An EOFException in the middle of a row also
                // stops parsing, and that partial row is dropped because rows.add is never
                // reached. Other IOExceptions propagate.
                while (true) {
                    HpqcRow row = parseRow(table, inputStream);
                    rows.add(row);
                }
            } catch (EOFException e) {
                // End of data reached
            }
        }

        return rows;
    }

    private HpqcRow parseRow(HpqcTable table, DataInputStream inputStream) throws IOException {
        Collection<HpqcColumn> columns = table.getColumns();
        HpqcRow row = new HpqcRow();

        for (HpqcColumn column : columns) {
            // For columns that are not timestamps, any header other than 1 is read and then
            // ignored.
            byte header = readHeader(inputStream);
            Object columnValue = null;

            // Header 1 marks a null value, no data follows
            if (header == 1) {
                columnValue = null;
            } else {
                HpqcColumnType columnType = column.getColumnType();

                switch (columnType) {
                    case Int:
                    case Short:
                        columnValue = parseInt(inputStream);
                        break;

                    case Varchar:
                    case Clob:
                        columnValue = parseString(inputStream);
                        break;

                    case Timestamp:
                        columnValue = parseDateTime(inputStream, header);
                        break;

                    case Blob:
                        // A Blob is a 4-byte length followed by that many raw bytes, kept as a
                        // byte array.
                        columnValue = readBytes(inputStream, inputStream.readInt());
                        break;

                    default:
                        throw new IllegalStateException("Not support column type " + columnType);
                }
            }

            row.put(column.getColumnName(), columnValue);
        }

        return row;
    }

    /*
     * Timestamp is 8 bytes big-endian milliseconds; the header byte already read is the first of them.
     */
    private Date parseDateTime(DataInputStream inputStream, byte header) throws IOException {
        byte[] rawData = new byte[7];

        inputStream.readFully(rawData);

        // The header byte is sign-extended, so a header of 0x80 or above makes the timestamp
        // negative and the value null.
        long timestamp = header;

        for (int i = 0; i < rawData.length; i++) {
            // Masking with 0xFF keeps a byte such as 0xE8 (-24) from spreading its sign over the
            // higher bits. For example, header 0 and bytes 00 00 00 00 00 03 E8 give 0x3E8, which
            // is 1000 ms after the epoch.
            timestamp = (timestamp << 8) | (0xFF & rawData[i]); // convert byte to unsigned byte
        }

        if (timestamp < 0) {
            return null;
        } else {
            return new Date(timestamp);
        }
    }

    private Object parseString(DataInputStream inputStream) throws IOException {
        int length = inputStream.readInt();
        // A length of zero gives an empty string.
        if (length < 0) {
            throw new IOException("Invalid string length " + length);
        }
        byte[] rawData = readBytes(inputStream, length);

        return new String(rawData, "UTF-8");
    }

    /**
     * Reads exactly {@code length} bytes, growing the buffer only as data actually arrives.
     */
    private byte[] readBytes(DataInputStream inputStream, int length) throws IOException {
        byte[] buffer = new byte[8192];
        // The starting capacity is capped at the buffer size, so a large declared length does not
        // allocate up front. A negative length makes this constructor throw
        // IllegalArgumentException.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buffer.length));
        int remaining = length;

        while (remaining > 0) {
            // read can return fewer bytes than asked for, so the loop repeats until the declared
            // length is used up. A -1 before that means the file ended in the middle of a value.
            int read = inputStream.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, read);
            remaining -= read;
        }

        return out.toByteArray();
    }

    private Object parseInt(DataInputStream inputStream) throws IOException {
        // Int and Short columns are both read as 4-byte signed integers.
        return inputStream.readInt();
    }

    /**
     * The 1st byte of each column; 1 indicates the value is null.
     */
    private byte readHeader(DataInputStream inputStream) throws IOException {
        return inputStream.readByte();
    }

    private DataInputStream openInputStream(File dataFile) throws FileNotFoundException {
        FileInputStream fileInputStream = new FileInputStream(dataFile);
        BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);

        return new DataInputStream(bufferedInputStream);
    }
}

/*
 * Checks that CsvReader.readRows returns one flat list of every field from every line. It also
 * checks that the stream it was given is closed whether reading succeeds or fails. Read and close
 * failures come out as RuntimeExceptions whose messages embed the IOException's text.
 */
package com.gardelor.streamer.addon.knox.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CsvReaderTest {

    /**
     * Records close so a test can check that readRows closes the stream it was handed.
     */
    private static class TrackedStream extends ByteArrayInputStream {
        boolean closed;

        TrackedStream(String text) {
            super(text.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void close() throws IOException {
            closed = true;
            super.close();
        }
    }

    @Test
    public void readRowsFlattensTheFieldsOfAllLinesAndClosesTheStream() {
        // Lines end in both CRLF and LF. The empty field between two commas stays as "", the empty
        // one after the final comma is dropped, and the two UTF-8 bytes of é come back as one
        // character.
        TrackedStream input = new TrackedStream("a,b\r\nc\n\u00e9,,d,\n");
        assertEquals(Arrays.asList("a", "b", "c", "\u00e9", "", "d"), new CsvReader(input).readRows());
        assertTrue(input.closed);
    }

    @Test
    public void readFailureIsRethrownUncheckedAfterClosing() {
        boolean[] closed = {false};
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("disk gone");
            }

            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // The message is the prefix followed by the IOException's toString, class name included.
        RuntimeException e = assertThrows(RuntimeException.class, () -> new CsvReader(failing).readRows());
        assertEquals("Error in reading CSV file: java.io.IOException: disk gone", e.getMessage());
        assertTrue(closed[0]);
    }

    @Test
    public void closeFailureIsRethrownUnchecked() {
        InputStream unclosable = new ByteArrayInputStream("a".getBytes(StandardCharsets.UTF_8)) {
            @Override
            public void close() throws IOException {
                throw new IOException("stuck");
            }
        };
        RuntimeException e = assertThrows(RuntimeException.class, () -> new CsvReader(unclosable).readRows());
        assertEquals("Error while closing input stream: java.io.IOException: stuck", e.getMessage());
    }
}

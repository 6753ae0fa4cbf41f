/*
 * Reads a whole input stream as delimited text and returns every field of every line as one flat
 * list of strings, so row boundaries are not kept. The settings are fixed at construction: UTF-8,
 * a comma delimiter and no header row. The stream is consumed and closed by the first read.
 */
package com.gardelor.streamer.addon.knox.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CsvReader {
    private final static Charset defaultCharset = StandardCharsets.UTF_8;
    private final InputStream input;
    private String delimiter;
    private boolean hasHeader;
    private Charset charset;

    public CsvReader(InputStream input) {
        this.input = input;
        this.charset = defaultCharset;
        this.delimiter = ",";
        this.hasHeader = false;
    }

    /**
     * Reads lines until the end of the stream and closes the stream in finally, on success or
     * failure. Read and close errors are rethrown as RuntimeException. For example, the lines
     * "a,b" and "c" give [a, b, c].
     */
    public List readRows(){
        BufferedReader reader = null;
        List linesList = new ArrayList<>();
        try {
            reader = new BufferedReader(new InputStreamReader(input, charset));
            String line;
            boolean skipped = false;
            while ((line = reader.readLine()) != null) {
                // Only the first line is skipped, and only when hasHeader is set.
                if(!skipped && hasHeader){
                    skipped = true;
                    continue;
                }
                // split treats the delimiter as a regular expression and drops trailing empty
                // fields, so "a,," yields [a].
                String[] lineArray = line.split(delimiter);

                List<String> lineList = Arrays.asList(lineArray);

                linesList.addAll(lineList);
            }
        } catch (IOException ex) {
            throw new RuntimeException("Error in reading CSV file: "+ex);
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                throw new RuntimeException("Error while closing input stream: "+e);
            }
        }
        DebugLog.logDebug("shieldx_csvFile", "read: "+linesList.size());
        return linesList;
    }
}

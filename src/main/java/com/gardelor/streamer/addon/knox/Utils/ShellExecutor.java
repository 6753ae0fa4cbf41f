package com.gardelor.streamer.addon.knox.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class ShellExecutor {

    /**
     * Without asRoot, exec splits the command on whitespace and runs it with no shell, so pipes
     * are not interpreted. With asRoot, the whole string goes to "su -c" as one argument. Only
     * stdout is kept, one line per "\n". On an exception, "Error: " and the message are appended
     * instead of throwing.
     */
    public static String execute(String command, boolean asRoot ) {
        StringBuilder output = new StringBuilder();

        try {
            Process p;
            if (!asRoot)
                p = Runtime.getRuntime().exec(command);
            else
                p = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
            // stderr is drained on its own thread and stdout is read before waiting, so a full
            // pipe cannot stop the command
            InputStream errors = p.getErrorStream();
            new Thread(() -> {
                byte[] skipped = new byte[4096];
                try {
                    while (errors.read(skipped) != -1) ;
                } catch (IOException ignored) {
                }
            }).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String line;
            while  ((line = reader.readLine()) != null){
                output.append(line).append("\n");
            }
            p.waitFor();
            // Also closes the process's streams
            p.destroy();

        } catch (Exception e) {
            DebugLog.logError("shieldx_terminal", "Executer: " + e.toString());
            output.append("Error: ").append(e.toString());
        }
        return output.toString();
    }
}

package com.obvevia.militarygps;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * The stand-in server of the web services (stubs/server/services.py), started once for the test
 * run on a free port of this machine and stopped when the JVM ends.
 */
public final class Services {
    private static String address;

    private Services() {
    }

    /** http://127.0.0.1:port of the running server. */
    public static synchronized String address() throws Exception {
        if (address == null) {
            Process process = new ProcessBuilder("python3", new File("stubs/server/services.py").getAbsolutePath(), "0")
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            address = "http://127.0.0.1:" + line.split(" ")[1];
        }
        return address;
    }
}
